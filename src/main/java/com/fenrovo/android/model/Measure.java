/*
 * Describes one serving unit of a food: a unit count (amount), a gram figure per unit (value), a
 * display name, and a Type. The Type says whether the unit is by weight, by volume, a countable
 * item or a share of a recipe. Ingredient stores quantities scaled by value and divides by it to
 * show counts, while the toString variants turn amount and name into labels such as "1/2 cup" and
 * can prefix a serving count. Recipe measures use value differently: their gram weight is the
 * food's recipe weight divided by value. Fields are parceled in a fixed order, with the type as
 * its ordinal.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class Measure implements Parcelable {

	private static final long serialVersionUID = 1L;
	public static final double GRAMS_PER_OZ = 28.3495231;
	/**
	 * Shared instance: calling a setter on it changes it for every user of GRAM, so copy it first.
	 */
	public static final Measure GRAM = new Measure(1, "g", 1);

	public static enum Type {
		Weight, Volume, Atomic, Recipe
	}

	private double amount;
	private double value;
	private int id;
	private int foodId;
	private String name;
	/**
	 * Defaults to Weight, so the no-argument and three-argument constructors give weight measures.
	 */
	private Type type = Type.Weight;

	public Measure() {}

	public Measure(double amount, String description, double value, Type type) {
		this.amount = amount;
		this.name = description;
		this.value = value;
		this.type = type;
	}

	public Measure(double amount, String description, double value) {
		this(amount, description, value, Type.Weight);
	}

	protected Measure(Parcel in) {
		this.id = in.readInt();
		this.foodId = in.readInt();
		this.name = in.readString();
		this.value = in.readDouble();
		this.amount = in.readDouble();
		// Relies on enum order: reordering the Type constants would map stored ordinals to
		// different types.
		this.type = Type.values()[in.readInt()];
	}
	
	public Measure copy() {
		Measure m = new Measure();
		m.amount = amount;
		m.foodId = foodId;
		m.value = value;
		m.id = id;
		m.name = name;
		m.type = type;
		return m;
	}

	/**
	 * @return the number of units
	 */
	public double getAmount() {
		return amount;
	}

	/**
	 * Sets the number of grams for this unit
	 * 
	 * @param grams
	 */
	public void setGrams(double grams) {
		assert(type==Type.Weight || type==Type.Atomic);
		value = grams;
	}

	/**
	 * Sets the number of units in this amount
	 * 
	 * @param amount
	 *            the number of units
	 */
	public void setAmount(double amount) {
		this.amount = amount;
	}

	/**
	 * @return the name of this unit.
	 */
	public String getDescription() {
		return name;
	}
	
	public void setDescription(String description) {
		name = description;
	}
	
	public double getValue() {
		return value;
	}
	
	public void setValue(double value) {
		this.value = value;
	}
	
	public String toString() {
		
		String displayName = name;
		if (amount != 1)
		{
			// Exact double comparison, so only amounts computed as 1.0/3 or 2.0/3 match and 0.333
			// falls to the last branch. Examples: 0.5 with name cup gives "1/2 cup", 3 gives "3
			// cup", and 1.5 gives "1.5 x cup".
			if (amount == 1.0 / 3)
				displayName = "1/3 " + displayName;
			else if (amount == 2.0 / 3)
				displayName = "2/3 " + displayName;
			else if (amount == .5)
				displayName = "1/2 " + name;
			else if (amount == .25)
				displayName = "1/4 " + name;
			else if (amount == (int)amount)
				displayName = (int)amount + " "+displayName;
			else
				displayName = amount + " x "+displayName;
		}
		
		return displayName;
	}
	
	public String toString(double servingAmount) {

		String unit = toString();
		String result;

		if (amount != 1.0) {
			// Formats with the default locale, so the decimal separator can vary; e.g. serving 2
			// of a 0.5 cup measure gives "2.00 × 1/2 cup".
			result = String.format("%.2f \u00d7 %s", servingAmount, unit);
		} else {
			result = String.format("%.2f %s", servingAmount, unit);
		}

		return result;
	}
	
	public String toString(double servingAmount, DecimalFormat formatter) {
		
		String unit = toString();
		String result;
		
		if (amount != 1.0) {
			result =  formatter.format(servingAmount) + " x " + unit;
		} else {
			result =  formatter.format(servingAmount) + " " + unit;
		}
		
		return  result;
	}

	public String toStringWithGrams(Food food) {
		String str = this.toString();
		// Grams for the whole measure, e.g. amount 2 of value 15 gives 30; values under 2 are
		// shown to one decimal, so 1.26 shows as 1.3g.
		double grams = this.amount * this.value;
		
		// The actual gram weight of recipe measures are determined by its given amount.
		if (this.type == Type.Recipe)
			grams = food.getRecipeWeight()/this.value;
		
		// Show extra precision for small measures.
		if(this.value < 2)
			str += "  \u2014 " + (int) Math.round(grams*10)/10.0 + "g ";
		else
			str += "  \u2014 " + (int) Math.round(grams) + "g ";

		return str;
	}
	
	/**
	 * Compares amount, value and type exactly, then the name; id and foodId are ignored, and this
	 * overload takes a Measure rather than an Object.
	 */
	public boolean equals(Measure m) {
		return (this.amount == m.amount &&
				this.value == m.value &&
				this.type == m.type) ?
				this.name.equals(m.getDescription()) :
					false;
	}

	/**
	 * @return The ID number of this item.
	 */
	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public void setFoodId(int foodId) {
		this.foodId = foodId;
	}

	public int getFoodId() {
		return foodId;
	}

	public boolean isGrams() {
		return type == Type.Weight && amount == 1 && value == 1
				&& name.equals("g");
	}

	public String getName() {
		return name;
	}
	
	public boolean isAtomic() {
		return type == Type.Atomic;
	}
	
	public boolean isRecipe() {
		return type == Type.Recipe;
	}
	
	public void setType(Type t) {
		this.type=t;
	}
	
	public Type getType() {
		return this.type;
	}
	
	public boolean isRecipeGrams() {
		return this.type==Type.Recipe && amount == 1 && name.equals("g");
	}
	
	public boolean isOz() {
		// Needs value to equal GRAMS_PER_OZ exactly, so a rounded ounce weight does not count.
		return amount == 1 && value == GRAMS_PER_OZ && name.equals("oz");
	}

	public boolean isFullRecipe() {
		return name.equals("full recipe");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor: id, foodId, name, value, amount, type.
		dest.writeInt(this.id);
		dest.writeInt(this.foodId);
		dest.writeString(this.name);
		dest.writeDouble(this.value);
		dest.writeDouble(this.amount);
		dest.writeInt(this.type.ordinal());
	}

	public static final Creator<Measure> CREATOR = new Creator<Measure>() {
		@Override
		public Measure createFromParcel(Parcel source) {
			return new Measure(source);
		}

		@Override
		public Measure[] newArray(int size) {
			return new Measure[size];
		}
	};
}
