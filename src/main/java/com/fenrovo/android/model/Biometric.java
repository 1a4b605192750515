/*
 * Represents one diary measurement for a metric, identified by metricId and unitId, with its
 * amount, owner, day, time, offset, order, an optional source and optional meta kept as JSON text.
 * Instances come from the copy constructor, from a JSONObject, or from a Parcel, and toJSON writes
 * the id fields back under the same keys plus a "type" marker. Remaining entry fields are handled
 * by JSONUtils.readCommonDiaryEntry and writeCommonDiaryEntry. Name and unit text are not stored
 * but looked up through Metric.getMetric on every call.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A biometric data point (measurement) value
 */
public class Biometric implements DiaryEntry {
    private static final long serialVersionUID = 1L;
    public static final int METRIC_WEIGHT_KG = 1;
    public static final int METRIC_HEIGHT_CM = 2;

    private long measurementId;
    private int metricId;
    private int userId;
    private Day day;
    private double amount;
    private int unitId;
    private int order;
    private String source;
    private String meta;
    private Short offset;
    private Time time;

    /**
     * Field-by-field copy: day is rebuilt with new Day(...) instead of sharing the reference,
     * while time and offset are assigned directly, so both objects point at the same Time and
     * Short instances.
     */
    public Biometric(Biometric from) {
        this.measurementId = from.measurementId;
        this.metricId = from.metricId;
        this.userId = from.userId;
        this.day = new Day(from.getDay());
        this.amount = from.amount;
        this.unitId = from.unitId;
        this.order = from.order;
        this.source = from.source;
        this.meta = from.meta;
        this.time = from.time;
        this.offset = from.offset;
    }

    /**
     * Reads the id fields with strict getters, so a missing or non-numeric biometricId, metricId,
     * unitId, amount or userId throws JSONException; source and meta may be absent.
     */
    public Biometric(JSONObject jo) throws JSONException {
        this.measurementId = jo.getLong("biometricId");
        this.metricId = jo.getInt("metricId");
        this.unitId = jo.getInt("unitId");
        this.amount = jo.getDouble("amount");
        // With a null fallback, an absent source stays null, which getDescription checks before
        // adding the parenthesised part.
        this.source = jo.optString("source", null);
        if (jo.has("meta")) {
            // meta must be a nested JSON object here; it is kept only as its string form, and
            // getMetaData parses it again when asked.
            this.meta = jo.getJSONObject("meta").toString();
        }
        this.userId = jo.getInt("userId");
        // Runs after the id fields are set, filling the remaining entry fields through JSONUtils.
        JSONUtils.readCommonDiaryEntry(this, jo);
    }

    public Biometric() {
    }

    @Override
    public double getAmount() {
        return amount;
    }

    @Override
    public void setAmount(double amount) {
        this.amount = amount;
    }

    @Override
    public long getId() {
        return measurementId;
    }

    @Override
    public void setId(long id) {
        this.measurementId = id;
    }

    public int getMetricId() {
        return metricId;
    }

    public void setMetricId(int metricId) {
        this.metricId = metricId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public int getUnitId() {
        return unitId;
    }

    /**
     * A measurement carries no energy value, so this is fixed at 0 and hasCalories reports false.
     */
    @Override
    public double getCalories() {
        return 0;
    }

    @Override
    public Day getDay() {
        return day;
    }

    @Override
    public void setDay(Day day) {
        this.day = day;
    }

    @Override
    public String getDescription() {
        // Example: a metric named "Weight" with source "scale" gives "Weight (scale)"; an unknown
        // metricId with a null source gives "?".
        Metric m = Metric.getMetric(getMetricId());
        return (m != null ? m.getName() : "?") + (source != null ? " (" + source + ")" : "");
    }

    /**
     * Returns null when the metric is unknown, and otherwise whatever that Metric returns for
     * unitId.
     */
    public Unit getUnit() {
        Metric m = Metric.getMetric(getMetricId());
        return m == null ? null : m.getUnit(getUnitId());
    }

    @Override
    public String getUnits() {
        // Falls back to "<unknown>" whenever getUnit yields null, whether the metric or the unit
        // is the one missing.
        Unit u = getUnit();
        return u != null ? u.getName() : "<unknown>";
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public boolean hasAmount() {
        return true;
    }

    @Override
    public boolean hasCalories() {
        return false;
    }

    @Override
    public boolean hasUnit() {
        return true;
    }

    @Override
    public String toString() {
        return getDay() + " : " + getAmount();
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int getOrder() {
        return this.order;
    }

    @Override
    public String getSource() {
        return this.source;
    }

    public String getMeta() {
        return meta;
    }

    /**
     * Parses meta into a new JSONObject on each call, so edits to the result are not kept unless
     * written back with setMeta; a null or unparsable meta gives an empty object instead of an
     * exception.
     */
    public JSONObject getMetaData() {
        if (meta != null) {
            try {
                return new JSONObject(meta);
            } catch (JSONException e) {
            }
        }
        return new JSONObject();
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("biometricId", this.measurementId);
        jo.put("metricId", this.metricId);
        jo.put("unitId", this.unitId);
        jo.put("userId", this.userId);
        jo.put("source", this.source);
        jo.put("amount", this.amount);
        jo.put("meta", this.meta);
        jo.put("type", "Biometric");
        JSONUtils.writeCommonDiaryEntry(this, jo);
        return jo;
    }

    @Override
    public Time getTime() {
        return time;
    }

    @Override
    public void setTime(Time time) {
        this.time = time;
    }

    @Override
    public Short getOffset() {
        return offset;
    }

    @Override
    public void setOffset(Short offset) {
        this.offset = offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.measurementId);
        dest.writeInt(this.metricId);
        dest.writeInt(this.userId);
        dest.writeParcelable(this.day, flags);
        dest.writeDouble(this.amount);
        dest.writeInt(this.unitId);
        dest.writeInt(this.order);
        dest.writeString(this.source);
        dest.writeString(this.meta);
        dest.writeParcelable(this.time, flags);
        dest.writeValue(this.offset);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; adding a field means changing both
     * places at the same position.
     */
    protected Biometric(Parcel in) {
        this.measurementId = in.readLong();
        this.metricId = in.readInt();
        this.userId = in.readInt();
        this.day = in.readParcelable(Day.class.getClassLoader());
        this.amount = in.readDouble();
        this.unitId = in.readInt();
        this.order = in.readInt();
        this.source = in.readString();
        this.meta = in.readString();
        this.time = in.readParcelable(Time.class.getClassLoader());
        this.offset = (Short) in.readValue(Short.class.getClassLoader());
    }

    /**
     * Used by Android to rebuild instances from a Parcel and to allocate typed arrays of them.
     */
    public static final Parcelable.Creator<Biometric> CREATOR = new Parcelable.Creator<Biometric>() {
        @Override
        public Biometric createFromParcel(Parcel source) {
            return new Biometric(source);
        }

        @Override
        public Biometric[] newArray(int size) {
            return new Biometric[size];
        }
    };
}
