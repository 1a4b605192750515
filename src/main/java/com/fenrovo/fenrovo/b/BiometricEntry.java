/*
 * Holds one measured value for a metric, with its unit, day, source and optional time, and moves
 * it to and from JSON and Android Parcels. toJson writes every field plus the shared day, order,
 * time and offset keys through EntryJson. The JSON constructor reads back the ids, amount, source,
 * meta and externalId, and it requires userId. The Parcel constructor reads fields in the same
 * order writeToParcel writes them, and CREATOR uses it to rebuild entries.
 */
package com.fenrovo.fenrovo.b;

import com.fenrovo.android.model.Day;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BiometricEntry implements LogEntry {

    /**
     * Zero unless read from JSON or a Parcel, since no setter exists for it.
     */
    private long biometricId;
    private int metricId;
    private int userId;
    private Day day;
    private double amount;
    private int unitId;
    private int order;
    private String source;
    private String meta;
    private TimeOfDay time;
    /**
     * Boxed so it can be null; writeValue and readValue carry a null through a Parcel.
     */
    private Short offset;
    private String externalId;

    public BiometricEntry() {
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("biometricId", biometricId);
        json.put("metricId", metricId);
        json.put("unitId", unitId);
        json.put("userId", userId);
        json.put("source", source);
        json.put("amount", amount);
        json.put("meta", meta);
        // "Biometric" marks the record type in the JSON.
        json.put("type", "Biometric");
        json.put("externalId", externalId);
        EntryJson.writeCommonJson(this, json);
        return json;
    }

    /**
     * Missing optional keys fall back to defaults: 0 for ids, NaN for amount, null for source and
     * externalId. A missing or non-integer userId throws JSONException. Day, order, time and
     * offset are not read.
     */
    public BiometricEntry(JSONObject source) throws JSONException {
        biometricId = source.optLong("biometricId");
        metricId = source.optInt("metricId");
        unitId = source.optInt("unitId");
        amount = source.optDouble("amount");
        this.source = source.optString("source", null);
        // meta stays null when the key is absent. A present value that is not a JSON object
        // becomes "", and an object is kept as its JSON text.
        if (source.has("meta")) {
            JSONObject metaObj = source.optJSONObject("meta");
            meta = metaObj == null ? "" : metaObj.toString();
        }

        externalId = source.optString("externalId", null);

        userId = source.getInt("userId");
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setMetricId(int metricId) {
        this.metricId = metricId;
    }

    public void setDay(Day date) {
        this.day = date;
    }

    public void setExternalId(String hash) {
        this.externalId = hash;
    }

    @Override
    public Day getDay() {
        return day;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public int getMetricId() {
        return metricId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /**
     * Must read the same fields in the same order as writeToParcel, so adding a field means
     * changing both.
     */
    protected BiometricEntry(Parcel in) {
        biometricId = in.readLong();
        metricId = in.readInt();
        userId = in.readInt();
        day = in.readParcelable(Day.class.getClassLoader());
        amount = in.readDouble();
        unitId = in.readInt();
        order = in.readInt();
        // A failed source read is logged and replaced by "".
        try {
            source = in.readString();
        } catch (Exception ex) {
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
        return amount;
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
        return this.time;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return getDay() + " : " + getAmount();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(biometricId);
        dest.writeInt(metricId);
        dest.writeInt(userId);
        // day and time go in as nested Parcelables and are read back with their own class loaders.
        dest.writeParcelable(day, flags);
        dest.writeDouble(amount);
        dest.writeInt(unitId);
        dest.writeInt(order);
        dest.writeString(source);
        dest.writeString(meta);
        dest.writeParcelable(time, flags);
        dest.writeValue(offset);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<BiometricEntry> CREATOR = new Parcelable.Creator<BiometricEntry>() {
        @Override
        public BiometricEntry createFromParcel(Parcel in) {
            return new BiometricEntry(in);
        }

        @Override
        public BiometricEntry[] newArray(int size) {
            return new BiometricEntry[size];
        }
    };
}
