// Stand-in for the Samsung Health data SDK (not served): com.samsung.android.sdk.healthdata.HealthData.
package com.samsung.android.sdk.healthdata;

import java.util.LinkedHashMap;
import java.util.Map;

/** One health record: named values, as in the SDK's ContentValues-backed class. */
public class HealthData {
    final Map<String, Object> values = new LinkedHashMap<>();

    public HealthData() {
    }

    HealthData(HealthData other) {
        values.putAll(other.values);
    }

    /** The device uuid is kept under the SDK's "deviceuuid" property. */
    public void setSourceDevice(String deviceUuid) {
        values.put(HealthDataResolver.DEVICE_UUID, deviceUuid);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public float getFloat(String key) {
        Object v = values.get(key);
        return v instanceof Number ? ((Number) v).floatValue() : 0f;
    }

    /** Property lookup for filters; names are case-insensitive like the SDK's database columns. */
    Object lookup(String key) {
        Object v = values.get(key);
        if (v != null) return v;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        }
        return null;
    }
}
