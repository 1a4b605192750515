/*
 * Represents a diary serving: an Ingredient extended with its Day, position order, optional
 * translation id, time and offset. It is converted to and from JSON and to and from a Parcel. The
 * JSON constructor and toJSON use the same keys and hand the diary fields shared across entry
 * types to JSONUtils. The Parcel code writes and reads the Ingredient fields through super first
 * and this class's fields after them.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.FenrovoApplication;
import com.fenrovo.android.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Serving extends Ingredient implements DiaryEntry {

	private static final long serialVersionUID = 1L;

	private Day day;
	private int order;
    private int translationId;
    private Time time;
    private Short offset;

	public Day getDay() {
		return day;
	}
	public void setDay(Day day) {
		this.day = day;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getTranslationId() {
		return translationId;
	}
	public void setTranslationId(int translationId) {
		this.translationId = translationId;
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
        // Must stay first so that super(in) in the Parcel constructor consumes the Ingredient
        // fields before this class's fields are read.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.day, flags);
        dest.writeInt(this.order);
        dest.writeInt(this.translationId);
        dest.writeParcelable(this.time, flags);
        dest.writeValue(this.offset);
    }

    public Serving() {
    }

    /**
     * Ingredient fields are copied through their setters, and the Day is rebuilt with new
     * Day(...); time is the same Time object the source holds, and offset is the same Short.
     */
    public Serving(Serving entry) {
        setId(entry.getId());
        setFoodId(entry.getFoodId());
        setMeasureId(entry.getMeasureId());
        setAmount(entry.getAmount());
        day = new Day(entry.getDay());
        order = entry.order;
        translationId = entry.translationId;
        time = entry.time;
        offset = entry.offset;
    }

    public Serving(JSONObject jo) throws JSONException {
		// servingId is read as a long; a missing translationId becomes 0, which toJSON omits
		// again.
		setId(jo.getLong("servingId"));
		setFoodId(jo.getInt("foodId"));
		setMeasureId(jo.getInt("measureId"));
		setGrams(jo.getDouble("grams"));
		setTranslationId(jo.optInt("translationId", 0));
		// Runs after the serving-specific keys, so JSONUtils fills in the shared diary fields
		// last.
		JSONUtils.readCommonDiaryEntry(this, jo);
	}

    protected Serving(Parcel in) {
        super(in);
        this.day = in.readParcelable(Day.class.getClassLoader());
        this.order = in.readInt();
        this.translationId = in.readInt();
        this.time = in.readParcelable(Time.class.getClassLoader());
        this.offset = (Short) in.readValue(Short.class.getClassLoader());
    }

    public static final Parcelable.Creator<Serving> CREATOR = new Parcelable.Creator<Serving>() {
        @Override
        public Serving createFromParcel(Parcel source) {
            return new Serving(source);
        }

        @Override
        public Serving[] newArray(int size) {
            return new Serving[size];
        }
    };

    @Override
	public JSONObject toJSON() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("servingId", getId());
        jo.put("foodId", getFoodId());
        jo.put("measureId", getMeasureId());
        jo.put("grams", getGrams());
        // Reads the current user's id at serialization time, so the application's user must be
        // available when toJSON is called.
        jo.put("userId", FenrovoApplication.get().getUser_2().getUserId());
        jo.put("type", "Serving");
        // Omits the key when translationId is 0, matching the optInt default in the JSON
        // constructor.
        jo.putOpt("translationId", (translationId == 0) ? null : Integer.valueOf(translationId));
        JSONUtils.writeCommonDiaryEntry(this, jo);
        return jo;
	}

    @Override
    public String getSource() {
        // Servings report no source string; callers of DiaryEntry get null here.
        return null;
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
}
