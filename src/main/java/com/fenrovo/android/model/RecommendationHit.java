/*
 * Turns a recommendation JSON response into RecommendationHit objects. getHits walks the "hits"
 * array, and the constructor reads one entry's food id, name, source, measure, overall percent
 * increase, per-nutrient increases and macro values. Required keys go through org.json getters,
 * which throw JSONException when a key is missing or has the wrong type; only the measure amount
 * is read with an opt method. The class has no serialization of its own, and its setters let
 * callers overwrite parsed fields.
 */
package com.fenrovo.android.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationHit {

    private int foodId;
    private String name;
    private SearchHit.Source source;
    private int measureId;
    private Double amount;
    private int percentIncrease;
    private Map<Integer, Integer> topNutrientIncreases; // nutrientId to increase amount
    private String measureName;

    private double protein;
    private double carbs;
    private double fat;
    private double alcohol;

    /**
     * Returns an empty list when the response has no "hits" key; one malformed entry makes the
     * whole call throw, and no partial list is returned.
     */
    public static LinkedList<RecommendationHit> getHits(JSONObject response) throws JSONException {
        LinkedList<RecommendationHit> hits = new LinkedList<>();

        if (response.has("hits")) {
            JSONArray array = response.getJSONArray("hits");
            for (int x = 0; x < array.length(); x++) {
                hits.add(new RecommendationHit(array.getJSONObject(x)));
            }
        }

        return hits;
    }

    public RecommendationHit(JSONObject json) throws JSONException {
        foodId = json.getInt("id");
        name = json.getString("name");
        // The source string is matched by prefix through SearchHit.Source.find, which falls back
        // to Unknown.
        source = SearchHit.Source.find(json.getString("source"));
        percentIncrease = json.getInt("percent_increase");
        measureName = json.getString("measure_name");
        measureId = json.getInt("measure_id");
        // optDouble returns NaN rather than null when "measure_amount" is missing or not numeric,
        // so amount is never null right after parsing.
        amount = json.optDouble("measure_amount");

        topNutrientIncreases = new HashMap<>();
        JSONArray nutrients = json.getJSONArray("nutrient_increases");
        // Each element needs integer-readable "id" and "amount" values, and getInt truncates
        // fractions; a repeated id keeps its last amount because HashMap.put overwrites.
        for (int x = 0; x < nutrients.length(); x++) {
            JSONObject nutrient = nutrients.getJSONObject(x);
            int id = nutrient.getInt("id");
            int percent = nutrient.getInt("amount");
            topNutrientIncreases.put(id, percent);
        }

        // "food_macro_values" and all four of its keys are required; any missing one throws
        // JSONException.
        JSONObject macroValues = json.getJSONObject("food_macro_values");
        protein = macroValues.getDouble("protein");
        carbs = macroValues.getDouble("carbs");
        fat = macroValues.getDouble("fat");
        alcohol = macroValues.getDouble("alcohol");
    }

    public String getMeasureName() {
        return measureName;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    public int getFoodId() {
        return foodId;
    }

    public void setFoodId(int foodId) {
        this.foodId = foodId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SearchHit.Source getSource() {
        return source;
    }

    public void setSource(SearchHit.Source source) {
        this.source = source;
    }

    public int getPercentIncrease() {
        return percentIncrease;
    }

    public void setPercentIncrease(int percentIncrease) {
        this.percentIncrease = percentIncrease;
    }

    public Map<Integer, Integer> getTopNutrientIncreases() {
        return topNutrientIncreases;
    }

    public void setTopNutrientIncreases(Map<Integer, Integer> topNutrientIncreases) {
        this.topNutrientIncreases = topNutrientIncreases;
    }

    public int getMeasureId() {
        return measureId;
    }

    public void setMeasureId(int measureId) {
        this.measureId = measureId;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public double getProtein() {
        return protein;
    }

    public double getFat() {
        return fat;
    }

    public double getCarbs() {
        return carbs;
    }

    public double getAlcohol() {
        return alcohol;
    }
}
