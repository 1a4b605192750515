/*
 * Keeps nutrient definitions in two views: a map by id and a list per category. loadNutrients()
 * reads JSON text saved under "nutrient_cache". The static loader clears both views of the
 * application's cache, then puts each parsed entry and two built-in calorie entries. Last, it
 * saves the array text.
 */
package com.fenrovo.android.model.caches;

import android.support.annotation.Nullable;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.model.NutrientInfo;
import com.fenrovo.android.utils.SharePref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NutrientsCache {

    private HashMap<Integer, NutrientInfo> nutrients = new HashMap<>();
    private HashMap<NutrientInfo.Category, List<NutrientInfo>> categorized
            = new HashMap<NutrientInfo.Category, List<NutrientInfo>>();


    @Nullable
    public NutrientInfo get(int nId) {
        return nutrients.get(nId);
    }

    public void put(NutrientInfo ni) {
        // An entry goes into a category list only the first time its id is put. Example: put A
        // with id 5, then B with id 5. The map now holds B, but the category list still holds A,
        // and B is not listed under its own category.
        if (!nutrients.containsKey(ni.getId())) {
            List<NutrientInfo> list = categorized.get( ni.getCategory() );
            if (list == null) {
                list = new ArrayList<NutrientInfo>();
                categorized.put(ni.getCategory(), list);
            }
            list.add(ni);
        }

        nutrients.put(ni.getId(), ni);
    }

    /**
     * For an unseen category this stores an empty list and returns it. The caller gets the live
     * list, so later puts for that category show up in the list it already holds.
     */
    public List<NutrientInfo> getCategorized(NutrientInfo.Category category) {
        List<NutrientInfo> list = categorized.get(category);
        if (list == null) {
            list = new ArrayList<NutrientInfo>();
            categorized.put(category, list);
        }
        return list;
    }

    public Collection<NutrientInfo> getAll() {
        // The view is read-only but backed by the map, so later puts and removes show through it.
        return Collections.unmodifiableCollection(nutrients.values());
    }

    public HashMap<Integer, NutrientInfo> getAllAsMap(){
        // Returns the live map. Changing it does not update the category lists.
        return nutrients;
    }

    /**
     * Removes the entry from the id map and from the categorized lists.
     */
    public void remove(int nId) {
        nutrients.remove(nId);
        for (List<NutrientInfo> list : categorized.values()) {
            // Walking from the end means removing index i does not shift the entries still left to
            // check.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getId() == nId) {
                    list.remove(i);
                }
            }
        }
    }

    public void loadNutrients() {
        loadNutrients(SharePref.getString(FenrovoApplication.get(), "nutrient_cache", null));
    }

    private void loadNutrients(String cache) {
        if (cache != null) {
            try {
                JSONArray oResponse = new JSONArray(cache);
                loadNutrients(oResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadNutrients(JSONArray array) throws JSONException {
        if (array != null ) {
            // Clear Nutrient Cache

            if(FenrovoApplication.get().getNutrientsCache() != null){
                // Both views are cleared together so they stay consistent.
                FenrovoApplication.get().getNutrientsCache().nutrients.clear();
                FenrovoApplication.get().getNutrientsCache().categorized.clear();
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject jom = array.getJSONObject(i);
                NutrientInfo ni = new NutrientInfo();
                ni.setId( jom.getInt("id") );
                // "pid", "rdi" and "track" are optional. When a key is missing, its setter is not
                // called and NutrientInfo's default stays.
                if (jom.has("pid")) {
                    ni.setParentId( jom.getInt("pid") );
                }
                ni.setName( jom.getString("name") );
                ni.setUnit( jom.getString("unit") );
                // An unknown category name makes valueOf throw IllegalArgumentException, which is
                // not a JSONException.
                ni.setCategory( NutrientInfo.Category.valueOf(jom.getString("category")) );
                if (jom.has("rdi")) {
                    ni.setReferenceDailyIntake(jom.getDouble("rdi"));
                }
                if (jom.has("track")) {
                    ni.setTrack( jom.getBoolean("track") );
                }
                FenrovoApplication.get().getNutrientsCache().put( ni );
            }

            // The two built-in entries are added on each load, after the parsed ones, under the
            // same first-put rule.
            FenrovoApplication.get().getNutrientsCache().put(NutrientInfo.makeCaloriesBurned() );
            FenrovoApplication.get().getNutrientsCache().put(NutrientInfo.makeCaloriesNet() );
            // The saved text is the received array only. The built-in entries are rebuilt on every
            // load.
            SharePref.putString(FenrovoApplication.get(),
                    "nutrient_cache", array.toString());
        }
    }

}
