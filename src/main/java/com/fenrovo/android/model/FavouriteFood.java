/*
 * Pairs a food id with a translation id and keeps the favourites as one JSON array string in
 * shared preferences under the key "fav_foods". save turns a map's values into that string through
 * toJSONArray and toJSONObject. load reads the string back and rebuilds the objects with parse.
 * Map keys are not written, so a round trip returns a list of the stored objects and not the
 * original map.
 */
package com.fenrovo.android.model;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.utils.SharePref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteFood {
    private int foodId;
    private int translationId;

    public FavouriteFood(int foodId, int translationId) {
        this.foodId = foodId;
        this.translationId = translationId;
    }

    public int getFoodId() {
        return foodId;
    }

    public int getTranslationId() {
        return translationId;
    }

    /**
     * A null array gives an empty list. Each element must hold integer "foodId" and
     * "translationId" keys, or JSONException reaches the caller.
     */
    public static List<FavouriteFood> parse(JSONArray ja) throws JSONException {
        List<FavouriteFood> favs = new ArrayList<>();
        if (ja != null) {
            for (int x=0; x<ja.length(); x++) {
                JSONObject fav = ja.getJSONObject(x);
                favs.add(new FavouriteFood(fav.getInt("foodId"), fav.getInt("translationId")));
            }
        }
        return favs;
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject()
                .put("foodId", foodId)
                .put("translationId", translationId);
    }

    /**
     * Output order follows the map's value iteration order. The keys are dropped.
     */
    public static JSONArray toJSONArray(Map<Integer, FavouriteFood> foods) throws JSONException {
        JSONArray ja = new JSONArray();
        for (FavouriteFood food : foods.values()) {
            ja.put(food.toJSONObject());
        }
        return ja;
    }

    /**
     * A null map writes nothing and leaves any earlier stored value in place. A serialisation
     * failure is only printed, so callers get no signal that nothing was saved.
     */
    public static void save(Map<Integer, FavouriteFood> foods) {
        if (foods!=null) {
            try {
                SharePref.putString(FenrovoApplication.get(), "fav_foods", toJSONArray(foods).toString());
            } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    /**
     * Returns null, not an empty list, when nothing has been saved yet. Stored text that is not a
     * valid array throws JSONException to the caller.
     */
    public static List<FavouriteFood> load() throws JSONException {
        String ja = SharePref.getString(FenrovoApplication.get(), "fav_foods", null);
        return ja != null ? FavouriteFood.parse(new JSONArray(ja)) : null;
    }
}
