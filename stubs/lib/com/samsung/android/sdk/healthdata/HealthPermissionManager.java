// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthPermissionManager.
// Grants are kept in memory; a request stands for the user accepting the consent screen.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps granted keys in one static set for the process. requestPermissions grants each key at once
 * and ignores the activity, whereas the SDK shows a consent screen that the user may decline.
 */
public class HealthPermissionManager {
    private static final Set<PermissionKey> granted = new HashSet<>();

    public HealthPermissionManager(HealthDataStore store) {
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        Map<PermissionKey, Boolean> result = new HashMap<>();
        synchronized (granted) {
            for (PermissionKey key : keys) {
                result.put(key, granted.contains(key));
            }
        }
        return result;
    }

    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        synchronized (granted) {
            granted.addAll(keys);
        }
        return new HealthResultHolder<>(new PermissionResult(keys.size()), new Handler(Looper.getMainLooper()));
    }

    public enum PermissionType {
        READ, WRITE
    }

    public static class PermissionKey {
        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PermissionKey)) return false;
            PermissionKey k = (PermissionKey) o;
            return dataType.equals(k.dataType) && permissionType == k.permissionType;
        }

        @Override
        public int hashCode() {
            return dataType.hashCode() * 31 + permissionType.hashCode();
        }
    }

    public static class PermissionResult extends HealthResultHolder.BaseResult {
        PermissionResult(int count) {
            super(STATUS_SUCCESSFUL, count);
        }
    }
}
