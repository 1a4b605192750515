/*
 * Holds one food's nutrient amounts, measures, optional recipe ingredients and name translations,
 * and moves it through JSON, an Android Parcel and deep copies. Stored amounts sit on a fixed
 * basis: per 100 units of a weight measure's value, or per unit of a recipe measure's value. The
 * measure-based getter and setter convert between that basis and a chosen measure. For recipes,
 * recomputeNutrients makes sure a "full recipe" measure exists and rebuilds every amount by
 * summing the ingredients. The JSON constructor puts this food, and any alternate food fetched
 * through FenrovoQuery, into FoodCache as a side effect.
 */
package com.fenrovo.android.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.caches.FoodCache;
import com.fenrovo.android.utils.FenrovoQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Food implements Parcelable {
	private static final long serialVersionUID = 1L;
	public static final String FULL_RECIPE = "full recipe";

	private int foodId;
	private int userId;
	private int category;
	/**
	 * Text fields start as empty strings. The JSON constructor and setters can still replace them
	 * with null values.
	 */
	private String name = "";
	private String source = "";
	private String comment = "";
	private String barcode = "";
	/**
	 * Maps nutrient id to amount. A missing key means no value is known: getNutrientAmount reports
	 * 0 for it, but hasNutrientValue reports false.
	 */
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, Double> nutrientAmounts = new HashMap<>();
	private final List<Measure> measures = new ArrayList<>();
	private int defaultMeasureId = 0;
	/**
	 * Null means the food is not a recipe, and isRecipe tests exactly this. makeRecipe turns it
	 * into an empty list, so an empty list still counts as a recipe.
	 */
	private List<Ingredient> recipe;
	/**
	 * Zero means the food has no alternate.
	 */
	private int alternateId;
	private List<Translation> translations = new ArrayList<>();

	public Food() {
	}

	/**
	 * The keys id, name, category, defaultMeasureId, source, measures and nutrients are required,
	 * and a missing one throws JSONException. The keys barcode, comments, owner, ingredients,
	 * translations and alternateId are optional.
	 */
	public Food(JSONObject jo) throws JSONException, QueryException {
		this.setFoodId(jo.getInt("id"));
		this.setName(jo.getString("name"));
		this.setCategory(jo.getInt("category"));
		this.setDefaultMeasure(jo.getInt("defaultMeasureId"));
		this.setSource(jo.getString("source"));
		if (jo.has("barcode")) {
			this.setBarcode(jo.getString("barcode"));
		}
		if (jo.has("comments")) {
			this.setComments(jo.getString("comments"));
		}

		if (jo.has("owner")) {
			this.setOwner(jo.getInt("owner"));
		}

		JSONArray measures = jo.getJSONArray("measures");
		Measure m;
		for (int x = 0; x < measures.length(); x++) {
			JSONObject jom = measures.getJSONObject(x);

			m = new Measure();
			m.setID(jom.getInt("id"));
			m.setDescription(jom.getString("name"));
			m.setValue(jom.getDouble("value"));
			m.setAmount(jom.getDouble("amount"));
			// Entries without "type" fall back to the boolean "vol": true maps to Atomic and false
			// maps to Weight.
			if (jom.has("type")) {
				m.setType(Measure.Type.valueOf(jom.getString("type")));
			} else {
				m.setType(jom.getBoolean("vol") ? Measure.Type.Atomic : Measure.Type.Weight);
			}
			this.addMeasure(m);
		}

		JSONArray nutrients = jo.getJSONArray("nutrients");
		for (int x = 0; x < nutrients.length(); x++) {
			JSONObject jom = nutrients.getJSONObject(x);
			int nid = jom.getInt("id");
			double amount = jom.getDouble("amount");
			this.setNutrientAmount(nid, amount);
		}

		// An "ingredients" key marks the food as a recipe, even when its array is empty.
		if (jo.has("ingredients")) {
			this.makeRecipe();
			JSONArray ingredients = jo.getJSONArray("ingredients");
			for (int x = 0; x < ingredients.length(); x++) {
				JSONObject jom = ingredients.getJSONObject(x);
				Ingredient ingredient = new Ingredient();
				ingredient.setFoodId(jom.getInt("foodId"));
				ingredient.setMeasureId(jom.getInt("measureId"));
				ingredient.setGrams(jom.getDouble("grams"));
				this.addIngredient(ingredient);
			}
		}
		if (jo.has("translations")) {
			JSONArray translations = jo.getJSONArray("translations");
			for (int x = 0; x < translations.length(); x++) {
				JSONObject tJo = translations.getJSONObject(x);
				addTranslation(new Translation(tJo));
			}
		}
		// The alternate is fetched and cached before this food. A QueryException from that fetch
		// ends construction before this food reaches FoodCache.
		int alternateId = jo.optInt("alternateId", 0);
		if (alternateId != 0) {
			setAlternateId(alternateId);
			FoodCache.put(FenrovoQuery.getFood(alternateId));
		}
		FoodCache.put(this);
	}

	/**
	 * The copy gets its own map and lists, and each measure, ingredient and translation is copied
	 * through its own copy method. A recipe with an empty ingredient list is still a recipe in the
	 * copy.
	 */
	public Food copy() {
		Food food = new Food();

		food.foodId = this.foodId;
		food.userId = this.userId;
		food.name = this.name;
		food.source = this.source;
		food.comment = this.comment;
		food.category = this.category;
		food.barcode = this.barcode;
		food.alternateId = this.alternateId;

		for (int k : nutrientAmounts.keySet()) {
			food.nutrientAmounts.put(k, this.nutrientAmounts.get(k));
		}
		food.defaultMeasureId = this.defaultMeasureId;
		for (Measure m : measures) {
			food.measures.add(m.copy());
		}
		if (this.recipe != null) {
			food.makeRecipe();
			for (Ingredient item : this.recipe) {
				food.recipe.add(item.copy());
			}
		}
		if (this.translations != null) {
			for (Translation t : this.translations) {
				food.addTranslation(t.copy());
			}
		}
		return food;
	}

	public int getFoodId() {
		return this.foodId;
	}

	public List<Integer> getNutrientList() {
		return new ArrayList<>(this.nutrientAmounts.keySet());
	}

	public int getOwner() {
		return this.userId;
	}

	public void setOwner(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * A translation id of 0, or an id with no match, returns the base name.
	 */
	public String getName(int translationId) {
		if (translationId != 0) {
			for (Translation t : translations) {
				if (t.getTranslationId() == translationId) {
					return t.getTranslation();
				}
			}
		}
		return this.name;
	}

	/**
	 * Translations whose text equals the current name are renamed as well (see editName).
	 */
	public void setName(String description) {
		editName(description);
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return this.source;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public int getCategory() {
		return this.category;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getBarcode() {
		return this.barcode;
	}

	public void setComments(String comment) {
		this.comment = comment != null ? comment : "";
	}

	public String getComments() {
		return this.comment;
	}

	public int getAlternateId() {
		return alternateId;
	}

	public void setAlternateId(int alternateId) {
		this.alternateId = alternateId;
	}

	public void setFoodId(int id) {
		this.foodId = id;
	}

	/**
	 * A null amount removes the entry instead of storing 0.
	 */
	public void setNutrientAmount(int nutrientId, Double amount) {
		if (amount != null) {
			this.nutrientAmounts.put(nutrientId, amount);

		} else {
			this.nutrientAmounts.remove(nutrientId);
		}
	}

	public void addMeasure(Measure measure) {
		this.measures.add(measure);
	}

	/**
	 * Returns the live list, so callers' additions and removals change this food.
	 */
	public List<Measure> getMeasures() {
		return measures;
	}

	public double getNutrientAmount(Integer nutrientId) {
		Double val = this.nutrientAmounts.get(nutrientId);
		return val != null ? val : 0;
	}

	public boolean hasNutrientValue(Integer nutrientId) {
		return this.nutrientAmounts.get(nutrientId) != null;
	}

	public Double getNutrientValue(Integer nutrientId) {
		return this.nutrientAmounts.get(nutrientId);
	}

	/**
	 * Example: with a weight measure of value 250 and a stored 4, the result is 4 * 2.5 = 10. With
	 * a recipe measure of value 4 and a stored 20, the result is 20 / 4 = 5.
	 */
	public double getNutrientAmount(int nutId, Measure measure) {
		return measure.isRecipe() ?
			getNutrientAmount(nutId) / measure.getValue() :
			getNutrientAmount(nutId) * (measure.getValue() / 100);
	}

	/**
	 * Inverse of getNutrientAmount(int, Measure), after first dividing by the multiplier. Example:
	 * amount 10, multiplier 1 and a weight measure of value 250 store 10 / 2.5 = 4. A recipe
	 * measure of value 4 turns amount 5 into 20. A zero amount or a zero measure value stores 0,
	 * which avoids a division by zero.
	 */
	public void setNutrientAmount(int nutrientId, Double amount, double multiplier, Measure measure) {
		if (amount != null) {
			if (amount != 0 && measure.getValue() != 0) {
				if (measure.isRecipe()) {
					this.nutrientAmounts.put(nutrientId, amount / multiplier * measure.getValue());
				} else {
					this.nutrientAmounts.put(nutrientId, amount / multiplier / (measure.getValue() / 100));
				}
			} else {
				this.nutrientAmounts.put(nutrientId, (double) 0);
			}

		} else {
			this.nutrientAmounts.remove(nutrientId);
		}
	}

	public Map<Integer, Double> getNutrients() {
		return nutrientAmounts;
	}

	/**
	 * Ids of 0 or below never match, even if a measure carries such an id.
	 */
	public Measure getMeasure(long id) {
		if (id > 0) {
			for (Measure m : measures) {
				if (m.getID() == id) {
					return m;
				}
			}
		}
		return null;
	}

	public Measure getMeasureByName(String name) {
		if (name != null && !name.isEmpty()) {
			for (Measure m : measures) {
				if (m.getName().equals(name)) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Matches by ingredient id. Returns null for non-recipes.
	 */
	public Ingredient getIngredient(long id) {
		if (id > 0 && recipe != null) {
			for (Ingredient i : recipe) {
				if (i.getId() == id) {
					return i;
				}
			}
		}
		return null;
	}

	public boolean isRecipe() {
		return this.recipe != null;
	}

	public void makeRecipe() {
		if (recipe == null) {
			recipe = new ArrayList<>();
		}
	}

	public List<Ingredient> getIngredients() {
		return recipe;
	}

	public void addIngredient(Ingredient item) {
		makeRecipe();
		recipe.add(item);
	}

	public void removeIngredient(Ingredient item) {
		if (recipe != null) {
			recipe.remove(item);
		}
	}

	/**
	 * Returns the total ingredient grams, or 0 for non-recipes.
	 */
	public double recomputeNutrients() {
		double total = 0;
		if (isRecipe()) {
			total = getRecipeWeight();
			Measure fullRecipe = null;
			// When every measure is a weight, each measure named "full recipe" gets its grams set
			// to the total. If there is none, a new one is inserted at the front.
			if (isGramBased() && measures != null && !measures.isEmpty()) {
				for (Measure m : measures) {
					if (m.getDescription().equals(FULL_RECIPE)) {
						m.setGrams(total);
						fullRecipe = m;
					}
				}
				if (fullRecipe == null) {
					fullRecipe = new Measure(1.0, FULL_RECIPE, total);
					getMeasures().add(0, fullRecipe);
				}
			} else {
				// Otherwise a Recipe-type "full recipe" measure is added if absent. A "g" measure
				// with amount 1 has its value set to the total grams, and is created when missing
				// as long as the total is above 0. Both are inserted at index 0, so when both are
				// new, "g" ends up first.
				Measure grams = null;
				for (Measure m : measures) {
					if (m.getDescription().equals(FULL_RECIPE)) {
						fullRecipe = m;
					} else if (m.getDescription().equals("g") && m.getAmount() == 1) {
						grams = m;
					}
				}
				if (fullRecipe == null) {
					fullRecipe = new Measure(1, FULL_RECIPE, 1, Measure.Type.Recipe);
					getMeasures().add(0, fullRecipe);
				}
				if (total > 0) {
					if (grams == null) {
						grams = new Measure(1, "g", total, Measure.Type.Recipe);
						getMeasures().add(0, grams);
					} else {
						grams.setValue(total);
					}
				}
			}

			// Each known nutrient, plus four fixed negative ids, is rebuilt against the
			// full-recipe measure. A null sum removes that nutrient.
			for (NutrientInfo ni : NutrientInfo.getNutrients()) {
				setNutrientAmount(ni.getId(), getRecipeAmount(ni.getId()), 1, fullRecipe);
			}
			setNutrientAmount(-203, getRecipeAmount(-203), 1, fullRecipe);
			setNutrientAmount(-205, getRecipeAmount(-205), 1, fullRecipe);
			setNutrientAmount(-204, getRecipeAmount(-204), 1, fullRecipe);
			setNutrientAmount(-221, getRecipeAmount(-221), 1, fullRecipe);
		}
		return total;
	}

	/**
	 * Adds up only the ingredients whose food has the nutrient. It returns null rather than 0 when
	 * none does, so the caller drops the nutrient instead of storing 0.
	 */
	private Double getRecipeAmount(int nutrientId) {
		Double total = null;
		for (Ingredient item : recipe) {
			Food f = item.getFood();
			if (f != null && f.hasNutrientValue(nutrientId)) {
				if (total == null) {
					total = 0.0;
				}
				total += item.getNutrientAmount(nutrientId, item.getFood(), item.getMeasure());
			}
		}
		return total;
	}

	/**
	 * Also true for an empty measure list.
	 */
	public boolean isGramBased() {
		for (Measure m : measures) {
			if (m.getType() != Measure.Type.Weight) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Precondition: call only on a recipe, since recipe is iterated without a null check.
	 */
	public double getRecipeWeight() {
		double total = 0;
		for (Ingredient item : recipe) {
			total += item.getGrams();
		}
		return total;
	}

	private double getAmount(NutrientInfo ni, double totalGrams) {
		double total = 0;
		for (Ingredient item : recipe) {
			if (item.getFood() != null) {
				double weight = item.getGrams() / totalGrams;
				total += weight * item.getFood().getNutrientAmount(ni.getId(), item.getMeasure());
			}
		}
		return total;
	}

	@Override
	public String toString() {
		return foodId + ":" + name;
	}

	/**
	 * Returns the last grams measure whose id differs from skip's id. A null skip considers every
	 * measure.
	 */
	public Measure getGrams(Measure skip) {
		Measure grams = null;
		for (Measure m : getMeasures()) {
			if ((skip == null || m.getID() != skip.getID()) && m.isGrams()) {
				grams = m;
			}
		}
		return grams;
	}

	// Only the first measure is checked.
	public boolean usesMeasureType(Measure.Type type) {
		for (Measure m : measures) {
			return m.getType() == type;
		}
		// An empty measure list gives false.
		return false;
	}

	public boolean removeMeasure(Measure m) {
		return measures.remove(m);
	}

	public void setDefaultMeasure(int measureId) {
		this.defaultMeasureId = measureId;
	}

	public int getDefaultMeasureId() {
		return defaultMeasureId;
	}

	/**
	 * Exact, case-sensitive match on the source.
	 */
	public boolean isCustom() {
		return "Custom".equals(source);
	}

	/**
	 * The output always writes a "type" for each measure, so reading it back takes the typed
	 * branch. The "ingredients" key appears only for recipes, which keeps recipe status across a
	 * round trip.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("id", this.getFoodId());
		jo.put("name", this.getName());
		jo.put("category", category);
		jo.put("owner", this.userId);
		jo.put("source", this.getSource());
		jo.put("defaultMeasureId", defaultMeasureId);
		jo.put("barcode", this.getBarcode());
		if (this.getComments() != null && !this.getComments().isEmpty()) {
			jo.put("comments", this.getComments().trim());
		}
		if (alternateId != 0) {
			jo.put("alternateId", this.alternateId);
		}
		JSONArray marr = new JSONArray();
		jo.put("measures", marr);
		for (Measure m : this.getMeasures()) {
			JSONObject jom = new JSONObject();
			jom.put("id", m.getID());
			jom.put("name", m.getDescription());
			jom.put("value", m.getValue());
			jom.put("amount", m.getAmount());
			jom.put("type", m.getType().toString());

			marr.put(jom);
		}

		JSONArray narr = new JSONArray();
		jo.put("nutrients", narr);

		for (int nutrientId : this.nutrientAmounts.keySet()) {
			JSONObject jon = new JSONObject();
			jon.put("id", nutrientId);
			jon.put("amount", this.getNutrientAmount(nutrientId));

			narr.put(jon);
		}

		if (this.getIngredients() != null) {
			JSONArray narr1 = new JSONArray();
			jo.put("ingredients", narr1);

			for (Ingredient item : this.getIngredients()) {
				JSONObject jon = new JSONObject();
				jon.put("foodId", item.getFoodId());
				jon.put("grams", item.getGrams());
				// Duplicates grams under "value". The JSON constructor reads only "grams".
				jon.put("value", item.getGrams());
				jon.put("measureId", item.getMeasureId());

				narr1.put(jon);
			}
		}

		if (translations != null && !translations.isEmpty()) {
			JSONArray transArray = new JSONArray();
			for (Translation t : translations) {
				transArray.put(t.toJSON());
			}
			jo.put("translations", transArray);
		}
		return jo;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the Parcel constructor field for field, or every later read is
	 * shifted.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(foodId);
		dest.writeInt(userId);
		dest.writeString(name);
		dest.writeString(source);
		dest.writeInt(category);
		dest.writeString(comment);
		dest.writeString(barcode);
		dest.writeTypedList(recipe);
		dest.writeInt(defaultMeasureId);
		dest.writeInt(alternateId);
		dest.writeTypedList(measures);

		Set<Integer> keySet = nutrientAmounts.keySet();
		Collection<Double> valueSet = nutrientAmounts.values();

		// Keys and values are filled from separate iterations. Index i pairs only because HashMap
		// walks keySet and values in the same order while unmodified.
		int[] keys = new int[keySet.size()];
		double[] values = new double[valueSet.size()];

		int index = 0;
		for (Integer key: keySet){
			// A null key becomes -1 and a null value becomes 0.
			keys[index++] = key == null ? -1 : key;
		}

		index = 0;
		for (Double value : valueSet) {
			values[index++] = value == null ? 0 : value;
		}

		dest.writeIntArray(keys);
		dest.writeDoubleArray(values);
		dest.writeTypedList(translations);
	}

	protected Food(Parcel in) {
		this.foodId = in.readInt();
		this.userId = in.readInt();
		this.name = in.readString();
		this.source = in.readString();
		this.category = in.readInt();
		this.comment = in.readString();
		this.barcode = in.readString();
		// A null recipe list written by writeTypedList reads back as null, so a non-recipe stays a
		// non-recipe.
		this.recipe = in.createTypedArrayList(Ingredient.CREATOR);
		this.defaultMeasureId = in.readInt();
		this.alternateId = in.readInt();

		List<Measure> measures = in.createTypedArrayList(Measure.CREATOR);
		int[] keys = in.createIntArray();
		double[] values = in.createDoubleArray();

		// The measures list is final, so it is refilled instead of reassigned.
		this.measures.clear();
		for (Measure m : measures) {
			this.measures.add(m);
		}

		nutrientAmounts.clear();
		if (keys != null) {
			for (int i = 0; i < keys.length; i++) {
				nutrientAmounts.put(keys[i], values[i]);
			}
		}

		// Translations without a language code are dropped.
		this.translations.clear();
		List<Translation> translations = in.createTypedArrayList(Translation.CREATOR);
		if (translations != null) {
			for (Translation t : translations) {
				if (t.getLanguageCode() != null) {
					addTranslation(t);
				}
			}
		}
	}

	public static final Parcelable.Creator<Food> CREATOR = new Parcelable.Creator<Food>() {
		@Override
		public Food createFromParcel(Parcel source) {
			return new Food(source);
		}

		@Override
		public Food[] newArray(int size) {
			return new Food[size];
		}
	};

	/**
	 * Stores carbs minus fiber under -1205, and also minus sugar alcohol when that is excluded,
	 * never below 0. For example, carbs 30, fiber 8 and sugar alcohol 5 give 22 or 17.
	 */
	public void setNetCarbs(boolean includeSugarAlcoholInNetCarbs) {
		double carbs = getNutrientAmount(205);
		double fiber = getNutrientAmount(291);
		if (includeSugarAlcoholInNetCarbs) {
			setNutrientAmount(-1205, Math.max(0.0, carbs - fiber));
		} else {
			double sugarAlcohol = getNutrientAmount(10007);
			setNutrientAmount(-1205, Math.max(0.0, carbs - fiber - sugarAlcohol));
		}
	}

	public void addTranslation(Translation t) {
		translations.add(t);
	}

	/**
	 * The comparison runs against the old name, so it must happen before name is overwritten.
	 * Otherwise translations that mirror the base name would stop following it.
	 */
	private void editName(final String newName) {
		if (translations != null) {
			for (Translation translation : translations) {
				if (translation.getTranslation() != null) {
					if (translation.getTranslation().equals(name)) {
						translation.setTranslation(newName);
					}
				}
			}
		}
		name = newName;
	}
}
