/*
 * Diary entry that holds free text rather than a food amount, so amount, calories and units report
 * zero, empty or false. Besides the text it keeps the user id, day, time, offset, display order
 * and an optional JSON string in meta, from which getPhotosFromMeta reads a photos array. JSON
 * round trips handle noteId, text, meta and userId here and leave the shared diary fields to
 * JSONUtils. Parcel round trips write every field in one fixed order.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.utils.JSONUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note implements DiaryEntry {
	
	private static final long serialVersionUID = 1L;
	
	private String text;
	private Day day;
	private long id;
	private int userId;
	private int order;
	private Time time;
	private Short offset;

	private String meta;

	public Note() {}

	/**
	 * Gives the copy its own Day object, while the Time object is shared with the source note.
	 */
	public Note(Note entry) {
		this.id = entry.id;
		this.text = entry.text;
		this.day = new Day(entry.day);
		this.userId = entry.userId;
		this.order = entry.order;
		this.meta = entry.meta;
		this.time = entry.time;
		this.offset = entry.offset;
	}

	public Note(JSONObject jo) throws JSONException {
		this.id = jo.getLong("noteId");
		this.text = jo.getString("text");
		// optString gives an empty string, not null, when meta is absent.
		this.meta = jo.optString("meta");
		JSONUtils.readCommonDiaryEntry(this, jo);
	}

	public Note(String string) {
		text = string;

	}

	public String getText() {
		return text;
	}

	public void setText(String noteText) {
		text = noteText;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public double getAmount() {
		return 0;
	}

	public double getCalories() {
		return 0;
	}

	public Date getDate() {
		return day.toDate();
	}

	public String getDescription() {
		return text;
	}

	public String getUnits() {
		return "";
	}

	/**
	 * Ignored, since a note has no amount; hasAmount returns false.
	 */
	public void setAmount(double amount) {
		//Not Applicable
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}

	public void setDate(Date date) {
		day = new Day(date);
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day d) {
		day = d;
	}

	@Override
	public boolean hasAmount() {
		return false;
	}

	@Override
	public boolean hasCalories() {
		return false;
	}

	@Override
	public boolean hasUnit() {
		return false;
	}

	public String toString() {
		return text;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.text);
		dest.writeParcelable(this.day, flags);
		dest.writeInt(this.userId);
		dest.writeInt(this.order);
		dest.writeParcelable(this.time, flags);
		// writeValue is used so that a null offset survives the round trip, which a primitive
		// write could not hold.
		dest.writeValue(this.offset);
		dest.writeString(this.meta);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other misreads every later field.
	 */
	protected Note(Parcel in) {
		this.id = in.readLong();
		this.text = in.readString();
		this.day = in.readParcelable(Day.class.getClassLoader());
		this.userId = in.readInt();
		this.order = in.readInt();
		this.time = in.readParcelable(Time.class.getClassLoader());
		this.offset = (Short) in.readValue(Short.class.getClassLoader());
		this.meta = in.readString();
	}

	public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
		public Note createFromParcel(Parcel source) {
			return new Note(source);
		}

		public Note[] newArray(int size) {
			return new Note[size];
		}
	};

	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("noteId", this.id);
		jo.put("text", this.text);
		jo.put("userId", this.userId);
		// putOpt leaves the key out when meta is null.
		jo.putOpt("meta", this.meta);
		jo.put("type", "Note");
		JSONUtils.writeCommonDiaryEntry(this, jo);
		return jo;
	}

	public String getMeta() {
		return this.meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}
	
	@Override
	public String getSource() {
		// Here because it is required by interface but use not applicable
		return null;
	}

	/**
	 * Parses meta as a JSON object on each call and throws JSONException if it is not valid JSON;
	 * a null meta or a missing photos key gives an empty array.
	 */
	public JSONArray getPhotosFromMeta() throws JSONException {
		if (getMeta() != null) {
			JSONObject noteJSON = new JSONObject(getMeta());
			if (noteJSON.has("photos"))
				return noteJSON.getJSONArray("photos");
		}
		return new JSONArray();
	}

	public Time getTime() {
		return time;
	}

	public void setTime(Time time) {
		this.time = time;
	}

	public Short getOffset() {
		return offset;
	}

	public void setOffset(Short offset) {
		this.offset = offset;
	}

}
