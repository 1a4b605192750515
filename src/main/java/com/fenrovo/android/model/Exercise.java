/*
 * Represents one logged exercise as a diary entry: amount is minutes, calories is the energy
 * recorded, and activityId points at an ExActivity that supplies the name. It can be copied,
 * written to and read from a Parcel, and built from or written to JSON, with JSONUtils handling
 * the fields common to diary entries. order carries the packed group and sequence that Diary uses
 * for grouping and sorting.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.model.caches.ActivityCache;
import com.fenrovo.android.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Exercise implements DiaryEntry {

	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<Exercise> CREATOR = new Parcelable.Creator<Exercise>() {
		public Exercise createFromParcel(Parcel source) {
			return new Exercise(source);
		}

		public Exercise[] newArray(int size) {
			return new Exercise[size];
		}
	};

	private long exerciseId;
	private int activityId;
	private int userId;
	private Day day;
	private String name;
	private double minutes;
	private double calories;
	private double weight;
	private int order;
	private String source;
	private String meta;
	private Time time;
	private Short offset;

	/**
	 * Builds a new Day from the source's day, but time and offset are assigned the same references
	 * as in the source.
	 */
	public Exercise(Exercise entry) {
		this.exerciseId = entry.exerciseId;
		this.activityId = entry.activityId;
		this.userId = entry.userId;
		this.day = new Day(entry.getDay());
		this.name = entry.getName();
		this.source = entry.getSource();
		this.minutes = entry.minutes;
		this.calories = entry.calories;
		this.weight = entry.weight;
		this.order = entry.order;
		this.meta = entry.meta;
		this.time = entry.time;
		this.offset = entry.offset;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public double getAmount() {
		return minutes;
	}

	public void setAmount(double amount) {
		this.minutes = amount;
	}

	public int getActivityId() {
		return activityId;
	}

	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}

	public void setId(long exerciseId) {
		this.exerciseId = exerciseId;
	}

	public long getId() {
		return exerciseId;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day d) {
		this.day = d;
	}

	public double getCalories() {
		return calories;
	}

	/**
	 * A stored name wins when activityId is 0; otherwise the name comes from ActivityCache. If the
	 * lookup fails it falls back to the stored name, then to a placeholder, so activityId 42 with
	 * no cache hit and no name gives "Activity #42".
	 */
	public String getDescription() {
		String name = null;
		if (activityId == 0 && this.name != null) {
			name = this.name;
		} else {
			ExActivity a = ActivityCache.get(activityId);
			if ((a == null) && (this.name != null)) {
				name = this.name;
			} else if (a == null) {
				name = "Activity #" + activityId;
			} else {
				name = a.getName();
			}
		}
		return name;
	}

	@Override
	public String getUnits() {
		return "Mins";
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
		return true;
	}

	@Override
	public boolean hasUnit() {
		return true;
	}

	@Override
	public String toString() {
		// Amount is a double, so 30 minutes of a cached activity named Running prints as "30.0
		// Mins of Running".
		return getAmount() + " " + getUnits() + " of " + getDescription();
	}

	public void setName(String string) {
		this.name = string;
	}

	public String getName() {
		return name;
	}

	public void setCalories(double kcal) {
		this.calories = kcal;
	}

	public String getMeta() {
		return this.meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	public String getSource() {
		return this.source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.exerciseId);
		dest.writeInt(this.activityId);
		dest.writeInt(this.userId);
		dest.writeParcelable(this.day, flags);
		dest.writeString(this.name);
		dest.writeDouble(this.minutes);
		dest.writeDouble(this.calories);
		dest.writeDouble(this.weight);
		dest.writeInt(this.order);
		dest.writeString(this.source);
		dest.writeString(this.meta);
		dest.writeParcelable(this.time, flags);
		// writeValue keeps a null offset; the constructor reads it back with readValue and a cast
		// to Short.
		dest.writeValue(this.offset);
	}

	public Exercise() {
	}

	protected Exercise(Parcel in) {
		this.exerciseId = in.readLong();
		this.activityId = in.readInt();
		this.userId = in.readInt();
		this.day = in.<Day>readParcelable(Day.class.getClassLoader());
		this.name = in.readString();
		this.minutes = in.readDouble();
		this.calories = in.readDouble();
		this.weight = in.readDouble();
		this.order = in.readInt();
		this.source = in.readString();
		this.meta = in.readString();
		this.time = in.<Time>readParcelable( Time.class.getClassLoader() );
		this.offset = (Short) in.readValue( Short.class.getClassLoader() );
	}

	/**
	 * exerciseId, activityId, minutes, weight, userId and calories are required, so if one is
	 * absent the getter throws JSONException; name, source and meta are optional.
	 */
	public Exercise(JSONObject jo) throws JSONException 
	{
		setId(jo.getInt("exerciseId"));
		setActivityId(jo.getInt("activityId"));
		setAmount(jo.getDouble("minutes"));
		setWeight(jo.getDouble("weight"));
		if (jo.has("name")) {
			setName(jo.getString("name"));
		}
		if (jo.has("source")) {
			this.source = jo.getString("source");
		}
		if (jo.has("meta")) {
			// Meta is read as a nested JSON object and kept as its string form.
			this.meta = jo.getJSONObject("meta").toString();
		}
		this.userId = jo.getInt("userId");
		setCalories(jo.getDouble("calories"));
		JSONUtils.readCommonDiaryEntry(this, jo);
	}
	
	/**
	 * Under org.json, put with a null value removes the key, so a null source, name or meta is
	 * left out of the result.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jo = new JSONObject();
		
		jo.put("exerciseId", this.exerciseId);
		jo.put("activityId", this.activityId);
		jo.put("userId", this.userId);	
		jo.put("minutes", this.minutes);
		jo.put("weight", this.weight);
		jo.put("calories", this.getCalories());
		jo.put("source", this.source);
		jo.put("name",this.name);
		jo.put("meta",this.meta);
		// The "type" key tags the object as an exercise among other diary entry kinds.
		jo.put("type","Exercise");		
		JSONUtils.writeCommonDiaryEntry(this, jo);
		
		return jo;	
	}

	@Override
	public Time getTime() {
		return this.time;
	}

	@Override
	public void setTime(Time time) {
		this.time = time;
	}

	@Override
	public Short getOffset() {
		return this.offset;
	}

	@Override
	public void setOffset(Short offset) {
		this.offset = offset;
	}

}
