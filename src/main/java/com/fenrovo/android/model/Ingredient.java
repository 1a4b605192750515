/*
 * Represents one food line in a recipe or meal as a food id, a measure id and a stored amount, and
 * derives displayed amounts and nutrient totals from them. The food is looked up in FoodCache on
 * each call, and the measure is then looked up on that food. If no match is found it falls back to
 * the food's gram measure and finally to a fresh 1 g measure. For non-recipe measures the stored
 * amount is the measure count times the measure's value, so setters multiply and getters divide by
 * that value. The four fields go through a Parcel in one fixed order.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.model.caches.FoodCache;

public class Ingredient implements Parcelable {

	private static final long serialVersionUID = 1L;

	private long id;
	private int foodId, measureId;
	/**
	 * Stored amount: the measure count times the measure's value for non-recipe measures, or the
	 * plain count for recipe measures. For example, 0.5 of a measure with value 240 is stored as
	 * 120.
	 */
	private double amount;

	public Ingredient copy() {
		Ingredient item = new Ingredient();
		item.id = id;
		item.foodId = foodId;
		item.measureId = measureId;
		item.amount = amount;
		return item;
	}

	public String getFoodName() {
		Food f = getFood();
		return f != null ? f.getName() : "Food #" + foodId;
	}

	public String toString() {
		return getAmount() + " " + 
				(getMeasure()!=null?getMeasure():"g")+
				" of " + getFoodName();
	}

	public Measure getMeasure() {
		Measure measure = null;
		Food food = getFood();
		if (food != null) {
			measure = food.getMeasure(measureId);
			if (measure==null)
				measure = food.getGrams(null);
		}
		// Always returns a measure: with no cached food, or with neither a matching measure nor a
		// gram measure, a new 1 g weight measure is built on each call.
		return (measure == null) ? new Measure(1, "g", 1) : measure;

	}
	
	public Measure getMeasure(Food food) {
		Measure measure = null;
		if (food != null) {
			measure = food.getMeasure(measureId);
			if (measure==null)
				measure = food.getGrams(null);
		}
		return (measure == null) ? new Measure(1, "g", 1) : measure;
	}

	public Food getFood() {
		// Returns null when the id is not cached; setAmountForCalories then returns without
		// changing anything.
		Food f = FoodCache.get(foodId);
		if (f == null)
			System.err.println("Could not find food " + foodId + " in cache");
		return f;
	}

	/**
	 * @deprecated The amount does not always equal the number of grams. You
	 *             should set the exact amount for the provided measure or use
	 *             the amount+measure setter.
	 */
	@Deprecated
	public double getGrams() {
		return amount;
	}

	public void setGrams(double grams) {
		amount = grams;
	}

	public double getAmount() {
		double d = 0;
		Measure m = getMeasure();
		if (m != null) {
			// A zero value yields 0 rather than dividing by zero; otherwise this undoes setAmount,
			// e.g. stored 120 with value 240 gives 0.5.
			if (m.getValue() != 0)
				d = m.isRecipe() ? amount : amount / m.getValue();
		} else
			d = amount;
		return d;
	}

	public void setAmount(double val, Measure m) {
		if (m.isRecipe())
			amount = val;
		else {
			// Example: val 2 of a measure with value 30 stores 60.
			amount = m.getValue() * val;
		}
	}

	public void setAmountOveride(double val) {
		amount = val;
	}
	
	public void setAmount(double val) {
		assert(getMeasure() != null);
		setAmount(val, getMeasure());
	}

	public void setAmountForCalories(double kcal) {
		// TODO: Check that the amount is valid

		Food food = getFood();
		if (food == null)
			return;
		Measure measure = getMeasure(food);
		// Uses the same nutrient id as getCalories, read for one of the chosen measure.
		double kcalsPerMeasure = food.getNutrientAmount(208, measure);
		
		if (kcalsPerMeasure != 0) {
			// Number of measures needed, e.g. 300 requested over 150 per measure gives 2, which
			// setAmount then scales by the measure's value; a zero per-measure figure leaves the
			// amount unchanged.
			double amount = kcal / kcalsPerMeasure;
			setAmount(amount, measure);
		}
	}

	public void setFoodId(int foodId) {
		this.foodId = foodId;
	}

	public int getFoodId() {
		return foodId;
	}

	public void setMeasureId(int measureId) {
		this.measureId = measureId;
	}

	public int getMeasureId() {
		return measureId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public double getCalories() {
		return getNutrientAmount(208);
	}

	public double getNutrientAmount(int nutId) {
		return getNutrientAmount(nutId, getFood());
	}

	public double getNutrientAmount(int nutId, Food food) {
		double d = 0;

		assert(food != null);
		assert(food.getFoodId() == getFoodId());

		if (food != null) {
			// Turns the stored amount back into a measure count and multiplies by the food's
			// figure for one measure; a non-recipe measure with value 0 leaves the count at 0, so
			// the result is 0.
			Measure m = getMeasure(food);
			if(m.isRecipe())
				d = amount;
			else if (m.getValue() != 0)
				d = amount / m.getValue();
			d *= food.getNutrientAmount(nutId, m);
		}
		return d;
	}
	
	/**
	 * Same calculation with a caller-chosen measure instead of the ingredient's own, so no cache
	 * lookup happens; food and m must be non-null.
	 */
	public double getNutrientAmount(int nutId, Food food, Measure m) {
		double d = 0;
		if (m.isRecipe())
			d = amount;
		else if (m.getValue() != 0)
			d = amount / m.getValue();
		return d * food.getNutrientAmount(nutId, m);
	}

	public String getDescription() {
		return getFoodName();
	}

	public String getUnits() {
		Measure m = getMeasure();
		return m != null ? m.toString() : "?";
	}

	public boolean hasAmount() {
		return true;
	}

	public boolean hasCalories() {
		return true;
	}

	public boolean hasUnit() {
		return true;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match the Parcel constructor below.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeInt(this.foodId);
		dest.writeInt(this.measureId);
		dest.writeDouble(this.amount);
	}

	public Ingredient() {
	}

	protected Ingredient(Parcel in) {
		this.id = in.readLong();
		this.foodId = in.readInt();
		this.measureId = in.readInt();
		this.amount = in.readDouble();
	}

	public static final Parcelable.Creator<Ingredient> CREATOR = new Parcelable.Creator<Ingredient>() {
		public Ingredient createFromParcel(Parcel source) {
			return new Ingredient(source);
		}

		public Ingredient[] newArray(int size) {
			return new Ingredient[size];
		}
	};

	public Ingredient(int foodId) {
		this.foodId = foodId;
	}
}
