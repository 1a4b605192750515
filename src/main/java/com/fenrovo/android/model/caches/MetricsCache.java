/*
 * Keeps metrics and their units keyed by metric id. The instance is reached through the
 * application. loadMetrics() reads JSON text saved under "metric_cache" and hands it to the static
 * loadMetrics(JSONArray). That method clears and refills the application's cache, then saves the
 * array text back under the same key. The static loader always fills the cache that the
 * application returns, not the instance it was called through.
 */
package com.fenrovo.android.model.caches;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.model.Metric;
import com.fenrovo.android.model.Unit;
import com.fenrovo.android.utils.SharePref;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsCache {

    private SparseArray<Metric> metrics = new SparseArray<>();


    @Nullable
    public Metric get(int mId) {
        // Returns null when no metric has this id.
        return metrics.get(mId, null);
    }

    public ArrayList<Metric> getAll() {
        ArrayList<Metric> metrics0 = new ArrayList<>();

        int size = metrics.size();
        for (int i = 0; i < size; i++) {
            // SparseArray keeps its keys sorted, so the list comes out in ascending id order.
            metrics0.add(metrics.get( metrics.keyAt(i) ));
        }

        return metrics0;
    }

    public void put(Metric metric) {
        metrics.put(metric.getId(), metric);

    }

    /**
     * Does nothing when no text is saved under "metric_cache".
     */
    public void loadMetrics() {
        loadMetrics(SharePref.getString(FenrovoApplication.get(), "metric_cache", null));
    }

    private void loadMetrics(String cache) {
        if (cache != null) {
            try {
                JSONArray oResponse = new JSONArray(cache);
                loadMetrics(oResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void loadMetrics(JSONArray array) throws JSONException {
        if (array != null ) {
            // Clearing first means that ids missing from the new array drop out of the cache.
            FenrovoApplication.get().getMetricsCache().metrics.clear();

            for (int i = 0; i < array.length(); i++) {
                JSONObject jom = array.getJSONObject(i);
                Metric m = new Metric();
                m.setId( jom.getInt("id"));
                m.setName( jom.getString("name"));

                JSONArray unitArray = jom.getJSONArray("units");
                List<Unit> units = new ArrayList<Unit>();
                for (int j = 0; j < unitArray.length(); j++) {
                    JSONObject joi = unitArray.getJSONObject(j);
                    Unit u = new Unit();
                    u.setId( joi.getInt("id"));
                    u.setName( joi.getString("name"));
                    u.setConversion( joi.getDouble("conversion")  );
                    units.add(u);
                }

                // The units keep the order they have in the JSON.
                m.setUnits( units.toArray( new Unit[]{} ));
                FenrovoApplication.get().getMetricsCache().put( m );
            }
            // This line runs only after every entry has parsed, so a JSONException earlier keeps
            // the previously saved text.
            SharePref.putString(FenrovoApplication.get()  , "metric_cache", array.toString());
        }
    }
}
