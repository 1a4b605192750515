/*
 * Adds the keys shared by all log entries to their JSON: day and order always, and time as text
 * and offset only when a time is set.
 */
package com.fenrovo.fenrovo.b;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryJson {
    public static void writeCommonJson(LogEntry entry, JSONObject json) throws JSONException {
        json.put("day", entry.getDay());
        json.put("order", entry.getOrder());
        json.putOpt("time", entry.getTime() != null ? entry.getTime().toString() : null);
        json.putOpt("offset", entry.getTime() != null ? entry.getOffset() : null);
    }

}
