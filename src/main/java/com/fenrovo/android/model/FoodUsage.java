/*
 * Reads from a JSON result whether a food is used by others and its ingredient and serving counts.
 * Each key is required, or JSONException is thrown.
 */
package com.fenrovo.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FoodUsage {
	public boolean usedByOthers;
	public int ingredients;
	public int servings;

	public FoodUsage(JSONObject result) throws JSONException {
		this.usedByOthers = result.getBoolean("used_by_others");
		this.ingredients = result.getInt("ingredients");
		this.servings = result.getInt("servings");
	}
}
