package com.fenrovo.android.model;

import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of a day's diary: Serving, Note, Exercise, Biometric or a DiaryGroup header.
 * order packs the group into the high 16 bits and the sequence into the low 16 (DiaryGroup.toOrder).
 */
public interface DiaryEntry extends Parcelable {

	double getAmount();

	void setAmount(double amount);

	long getId();

	void setId(long id);

	double getCalories();

	Day getDay();

	void setDay(Day day);

	String getDescription();

	String getUnits();

	boolean hasAmount();

	boolean hasCalories();

	boolean hasUnit();

	int getOrder();

	void setOrder(int order);

	String getSource();

	JSONObject toJSON() throws JSONException;

	Time getTime();

	void setTime(Time time);

	Short getOffset();

	void setOffset(Short offset);
}
