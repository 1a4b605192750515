/*
 * Holds one exercise record (minutes, calories, weight, name, source and timing for a day) and
 * writes it as JSON or through Android Parcels. getAmount reports minutes, so shared code treats
 * the duration as the entry's amount. toJson adds the shared day, order, time and offset keys
 * through EntryJson. The Parcel constructor reads fields in the order writeToParcel writes them.
 */
package com.fenrovo.fenrovo.b;

import com.fenrovo.android.model.Day;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseEntry implements LogEntry {

    private long exerciseId;
    private int activityId;
    private int userId;
    private Day day;
    private String name;
    private double minutes;
    /**
     * The Fit importer stores expended calories here as negative numbers and adds in-vehicle
     * calories onto them.
     */
    private double calories;
    private double weight;
    private int order;
    private String source;
    private String meta;
    private TimeOfDay time;
    private Short offset;
    private String externalId;

    public ExerciseEntry() {
    }

    /**
     * Always null; toString appends it as text.
     */
    public String getLabel() {
        return null;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("exerciseId", exerciseId);
        json.put("activityId", activityId);
        json.put("userId", userId);
        json.put("minutes", minutes);
        json.put("weight", weight);
        json.put("calories", getCalories());
        json.put("source", source);
        json.put("name", name);
        json.put("meta", meta);
        json.put("externalId", externalId);
        // "Exercise" marks the record type in the JSON.
        json.put("type", "Exercise");
        EntryJson.writeCommonJson(this, json);
        return json;
    }

    public void setMinutes(double m) {
        this.minutes = m;
    }

    public void setUserId(int uId) {
        this.userId = uId;
    }

    public void setDay(Day date) {
        this.day = date;
    }

    public void setTime(TimeOfDay time) {
        this.time = time;
    }

    public void setExternalId(String hash) {
        this.externalId = hash;
    }

    @Override
    public Day getDay() {
        return day;
    }

    public void setCalories(double value) {
        this.calories = value;
    }

    /**
     * Fixed label that matches getAmount, which returns minutes.
     */
    public String getUnit() {
        return "Mins";
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getCalories() {
        return calories;
    }

    public void setSource(String source) { this.source = source; }

    /**
     * Field order must match writeToParcel exactly, so adding a field means changing both.
     */
    protected ExerciseEntry(Parcel in) {
        exerciseId = in.readLong();
        activityId = in.readInt();
        userId = in.readInt();
        day = in.readParcelable(Day.class.getClassLoader());
        name = in.readString();
        minutes = in.readDouble();
        calories = in.readDouble();
        weight = in.readDouble();
        order = in.readInt();
        // A failed source read is logged and replaced by "".
        try {
            source = in.readString();
        } catch(Exception ex) {
            source = "";
            Log.e("GOOGLE_FIT", ex.getMessage(), ex);
        }
        meta = in.readString();
        time = in.readParcelable(TimeOfDay.class.getClassLoader());
        // readValue gives back null when a null offset was written.
        offset = (Short) in.readValue(Short.class.getClassLoader());
    }

    @Override
    public double getAmount() {
        return minutes;
    }

    @Override
    public Short getOffset() {
        return offset;
    }

    @Override
    public int getOrder() {
        return this.order;
    }

    @Override
    public TimeOfDay getTime() {
        return time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // e.g. 90 minutes prints as "90.0 Mins of null", since getLabel returns null.
        return getAmount() + " " + getUnit() + " of " + getLabel();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(exerciseId);
        dest.writeInt(activityId);
        dest.writeInt(userId);
        dest.writeParcelable(day, flags);
        dest.writeString(name);
        dest.writeDouble(minutes);
        dest.writeDouble(calories);
        dest.writeDouble(weight);
        dest.writeInt(order);
        dest.writeString(source);
        dest.writeString(meta);
        dest.writeParcelable(time, flags);
        dest.writeValue(offset);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<ExerciseEntry> CREATOR = new Parcelable.Creator<ExerciseEntry>() {
        @Override
        public ExerciseEntry createFromParcel(Parcel in) {
            return new ExerciseEntry(in);
        }

        @Override
        public ExerciseEntry[] newArray(int size) {
            return new ExerciseEntry[size];
        }
    };
}
