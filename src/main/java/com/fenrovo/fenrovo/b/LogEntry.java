/*
 * Common contract for parcelable log records that can be written as JSON and report their day,
 * amount, order, time and offset.
 */
package com.fenrovo.fenrovo.b;

import com.fenrovo.android.model.Day;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public interface LogEntry extends Parcelable {
    public JSONObject toJson() throws JSONException;
    public Day getDay();
    public double getAmount();
    public Short getOffset();
    public int getOrder();
    public TimeOfDay getTime();
}
