/*
 * Serves as a group header row inside a diary's display list and holds static helpers that pack an
 * entry's group and sequence into one int order value, with the group in the high 16 bits and the
 * sequence in the low 16. Its own order is its group with sequence 0. Its title comes from a
 * per-group preference, and besides the group its only state is the nutrient total that
 * Diary.setEntries stores on it.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryGroup implements DiaryEntry {

	private static final long serialVersionUID = 1L;

	public static final String[] GROUP_DEFAULTS = { "Uncategorized", "Breakfast", "Lunch", "Dinner",
			"Snacks", "Misc", "Misc2", "Misc3" };

	private int group;
	private double nutrientAmount;

	public DiaryGroup(int group) {
		super();
		this.group = group;
	}

	public double getAmount() {
		return 0.0f;
	}

	public void setAmount(double amount) {

	}

	@Override
	public String getUnits() {
		return null;
	}

	public Day getDay() {
		return null;
	}

	public void setDay(Day date) {

	}

	public double getNutrientAmount() {
		return nutrientAmount;
	}

	@Override
	public double getCalories() {
		return 0.0f;
	}

	/**
	 * Group 0 reads preference "DG01" with "Uncategorized" as the default; the default is indexed
	 * first, so a group outside 0 to 7 throws.
	 */
	public String getDescription() {
		return FenrovoQuery.getPref("DG0" + (group + 1), GROUP_DEFAULTS[group]);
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

	public int getGroup() {
		return group;
	}

	public long getId() {
		return 0;
	}

	public void setId(long id) {

	}

	/**
	 * Sequence 0 makes a header tie with the first entry of its group, and Diary's sort breaks
	 * that tie by putting the header first.
	 */
	public int getOrder() {
		return toOrder( group, 0 );
	}

	public void setOrder(int order) {

	}

	public void setNutrientAmount(double nutrientAmount) {
		this.nutrientAmount = nutrientAmount;
	}

	/**
	 * toOrder(2, 5) is (2 << 16) | 5 = 131077. The sequence is masked to 16 bits, so a sequence of
	 * 70000 is stored as 4464.
	 */
	public static int toOrder( int group, int seq ) {
		return (group << 16) | (0xFFFF & seq);
	}

	/**
	 * Signed shift: getGroup(131077) is 2, and any negative order gives a negative group.
	 */
	public static int getGroup( int order ) {
		return order >> 16;
	}

	public static int getSeq( int order ) {
		return 0xFFFF & order;
	}

	public static int getGroup( DiaryEntry e ) {
		return getGroup( e.getOrder() );
	}

	public static int getSeq( DiaryEntry e ) {
		return getSeq( e.getOrder() );
	}

	public static void setGroup( DiaryEntry e, int g ) {
		e.setOrder( toOrder( g, getSeq( e ) ) );
	}

	public static void setSeq( DiaryEntry e, int s ) {
		e.setOrder( toOrder( getGroup( e ), s ) );
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads group, then nutrientAmount, in this same order.
		dest.writeInt(this.group);
		dest.writeDouble(this.nutrientAmount);
	}

	public static final Parcelable.Creator<DiaryGroup> CREATOR = new Parcelable.Creator<DiaryGroup>() {
		public DiaryGroup createFromParcel(Parcel source) {
			return new DiaryGroup(source);
		}

		public DiaryGroup[] newArray(int size) {
			return new DiaryGroup[size];
		}
	};

	protected DiaryGroup(Parcel in) {
		this.group = in.readInt();
		this.nutrientAmount = in.readDouble();
	}

	@Override
	public JSONObject toJSON() throws JSONException {
		return null;
	}

	@Override
	public String getSource() {
		return null;
	}

	@Override
	public Time getTime() {
		return null;
	}

	@Override
	public void setTime(Time time) {}

	@Override
	public Short getOffset() {
		return null;
	}

	@Override
	public void setOffset(Short offset) {}

}
