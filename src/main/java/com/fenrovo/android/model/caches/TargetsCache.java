/*
 * Keeps nutrient targets keyed by nutrient id. initTargets replaces every target from a JSON
 * object holding a "targets" array and saves that object's text. loadTargets restores the map from
 * the saved text. Each put or remove snapshots the map and saves it on a new thread. A version
 * counter keeps an older snapshot that finishes late from overwriting a newer one.
 */
package com.fenrovo.android.model.caches;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.exceptions.QueryException;
import com.fenrovo.android.model.Target;
import com.fenrovo.android.utils.SharePref;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TargetsCache {

    private SparseArray<Target> targetMap = new SparseArray<>();

    /**
     * updateVersion counts changes and is raised on the calling thread. savedVersion is the newest
     * version written, and it is read and set under the instance lock.
     */
    private int updateVersion;
    private int savedVersion;

    @Nullable
    public Target get(int nId) {
        return targetMap.get(nId);
    }

    public ArrayList<Target> getAll() {
        ArrayList<Target> targets = new ArrayList<>();
        for (int i = 0; i < targetMap.size(); i++) {
            targets.add(targetMap.valueAt(i));
        }
        return targets;
    }

    public void put(Target target){
        targetMap.put(target.getNutrientId(), target);
        // Example: two quick puts get versions 1 and 2. If thread 2 saves first, savedVersion
        // becomes 2, and thread 1 then finds 1 > 2 false and skips its save.
        updateCache();
    }

    public void remove(int nId) {
        targetMap.remove(nId);
        updateCache();
    }

    public void clear()
    {
        // clear does not call updateCache, so the saved text keeps the old targets until the next
        // change or init.
        targetMap.clear();
    }

    public void initTargets(JSONObject jo) throws QueryException {
        // All targets are parsed before the map is cleared, so a parse failure leaves the map
        // unchanged.
        Target[] targets = getTargets(jo);
        targetMap.clear();
        for (Target t: targets) {
            targetMap.put( t.getNutrientId(), t);
        }
        // Saves on the calling thread, outside the version check.
        SharePref.putString(FenrovoApplication.get(), "target_cache",
                jo.toString());
    }

    private Target[] getTargets(JSONObject jo) throws QueryException {
        List<Target> targets = new LinkedList<Target>();
        try
        {
            JSONArray array = jo.getJSONArray("targets");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject jom = array.getJSONObject(i);
                Target t = new Target();
                t.setNutrientId( jom.getInt("id") );
                t.setVisible( jom.getBoolean("vis"));
                t.setCustomTarget(jom.getBoolean("custom"));
                // "min" and "max" are optional. A missing key leaves Target's default value.
                if (jom.has("min")) t.setMin( jom.getDouble("min"));
                if (jom.has("max")) t.setMax( jom.getDouble("max"));
                targets.add( t );
            }
            return targets.toArray( new Target[]{} );
        }
        catch (Exception e) {
            // Any failure, such as a missing "targets" array or a non-boolean "vis", is wrapped in
            // a QueryException.
            throw new QueryException(e );
        }
    }

    public void loadTargets() {
        loadTargets( SharePref.getString(FenrovoApplication.get(), "target_cache", null) );
    }

    private void loadTargets(String cache) {
        // With no saved text the map stays as it is. Loading goes through initTargets, which saves
        // the same text again.
        if(cache != null ) {
            try {
                JSONObject jo = new JSONObject(cache);
                initTargets(jo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each change starts a new thread. getAll() runs on the calling thread, so it captures what the
     * map holds when the change was made. A thread never writes over a newer change.
     */
    private void updateCache() {
        final ArrayList<Target> targets = getAll();
        final int version = ++updateVersion;
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = new JSONObject();
                    JSONArray array = new JSONArray();
                    for (Target target : targets) {
                        array.put( target.toJSON() );
                    }
                    jo.put("targets", array );
                    // Locking the instance makes the version check and the save one step. save
                    // locks the same monitor again, which Java allows.
                    synchronized (TargetsCache.this) {
                        if (version > savedVersion) {
                            savedVersion = version;
                            save(jo.toString());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        uploadThread.start();
    }

    private synchronized void save(String cache) {
        if (cache != null) {
            SharePref.putString(FenrovoApplication.get(), "target_cache",
                    cache);
        }
    }
}
