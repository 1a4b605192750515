/*
 * Keeps one static map from activity id to activity for the whole process, with no locking. get
 * and remove do nothing harmful when the map is null, put creates it again, and sync has no body.
 */
package com.fenrovo.android.model.caches;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.fenrovo.android.model.ExActivity;

public class ActivityCache {

    private static SparseArray<ExActivity> activities = new SparseArray<>();


    @Nullable
    public static ExActivity get(int activityId) {
        return activities == null ? null : activities.get(activityId);
    }

    public static void put(ExActivity activity) {
        if (activities == null) activities = new SparseArray<>();
        // A second put with the same id replaces the earlier activity.
        activities.put(activity.getId(), activity);

    }

    public static void remove(int activityId) {
        if (activities != null) {
            activities.remove(activityId);
        }
    }

    public static void sync() {

    }
}
