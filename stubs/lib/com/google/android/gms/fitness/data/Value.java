// Stand-in for play-services-fitness (not served): com.google.android.gms.fitness.data.Value.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** One field's value in a data point; its format comes from the field. */
public final class Value {
    private final int format;
    private boolean set;
    private float floatValue;
    private int intValue;
    private String stringValue;
    private Map<String, Float> mapValue;

    Value(int format) {
        this.format = format;
    }

    public int getFormat() {
        return format;
    }

    public boolean isSet() {
        return set;
    }

    public void setFloat(float value) {
        check(Field.FORMAT_FLOAT);
        floatValue = value;
        set = true;
    }

    public void setInt(int value) {
        check(Field.FORMAT_INT32);
        intValue = value;
        set = true;
    }

    public void setString(String value) {
        check(Field.FORMAT_STRING);
        stringValue = value;
        set = true;
    }

    /** Activities are kept by name (the real library maps them to int codes). */
    public void setActivity(String activity) {
        check(Field.FORMAT_INT32);
        stringValue = activity;
        set = true;
    }

    public void setKeyValue(String key, float value) {
        check(Field.FORMAT_MAP);
        if (mapValue == null) mapValue = new LinkedHashMap<>();
        mapValue.put(key, value);
        set = true;
    }

    public float asFloat() {
        check(Field.FORMAT_FLOAT);
        return floatValue;
    }

    /**
     * setActivity leaves the int untouched here, so asInt then gives 0 or an earlier int, while in
     * the library it gives the activity's code.
     */
    public int asInt() {
        check(Field.FORMAT_INT32);
        return intValue;
    }

    public String asActivity() {
        check(Field.FORMAT_INT32);
        return stringValue;
    }

    private void check(int expected) {
        if (format != expected) throw new IllegalStateException("Value is not in the requested format");
    }

    @Override
    public String toString() {
        if (!set) return "unset";
        switch (format) {
            case Field.FORMAT_FLOAT: return Float.toString(floatValue);
            case Field.FORMAT_INT32: return stringValue != null ? stringValue : Integer.toString(intValue);
            case Field.FORMAT_STRING: return stringValue;
            default: return String.valueOf(mapValue);
        }
    }
}
