/*
 * Copies the fields shared by all diary entries between a DiaryEntry and a JSONObject, with writer
 * and reader using the same keys.
 */
package com.fenrovo.android.utils;

import com.fenrovo.android.model.Day;
import com.fenrovo.android.model.DiaryEntry;
import com.fenrovo.android.model.Time;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    public static void writeCommonDiaryEntry(DiaryEntry diaryEntry, JSONObject jo) throws JSONException {
        jo.put("day", diaryEntry.getDay());
        jo.put("order", diaryEntry.getOrder());
        jo.putOpt("time", diaryEntry.getTime() != null ? diaryEntry.getTime().toString() : null);
        // putOpt skips null values, so the time and offset keys are left out when the entry has no
        // time.
        jo.putOpt("offset", diaryEntry.getTime() != null ? diaryEntry.getOffset() : null);
    }

    public static void readCommonDiaryEntry(DiaryEntry diaryEntry, JSONObject jo) throws JSONException {
        diaryEntry.setDay(new Day(jo.getString("day")));
        diaryEntry.setOrder(jo.getInt("order"));
        diaryEntry.setTime(Time.createTime(jo.optString("time", null)));
        // The offset is read only when the parsed time is non-null, defaulting to 0 if the key is
        // missing. Otherwise it is set to null.
        diaryEntry.setOffset(
                diaryEntry.getTime() != null ? (short) jo.optInt("offset", 0) : null);
    }
}
