/*
 * Describes one unit a metric can be measured in: an id, a display name and a conversion factor.
 * It can travel as a Parcel or through Java serialization, and toString returns the name so the
 * unit can be shown as text directly.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A unit of a Metric (e.g. 1 = kg, 2 = lb, 3 = cm, 4 = in) with its conversion factor.
 */
public class Unit implements Parcelable, Serializable {

	/**
	 * A fixed version id lets serialized units still be read after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private double conversion;

	public Unit() {
	}

	protected Unit(Parcel in) {
		id = in.readInt();
		name = in.readString();
		conversion = in.readDouble();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getConversion() {
		return conversion;
	}

	public void setConversion(double conversion) {
		this.conversion = conversion;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Must match the Parcel constructor's order: id, name, then conversion.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeDouble(conversion);
	}

	public static final Parcelable.Creator<Unit> CREATOR = new Parcelable.Creator<Unit>() {
		@Override
		public Unit createFromParcel(Parcel in) {
			return new Unit(in);
		}

		@Override
		public Unit[] newArray(int size) {
			return new Unit[size];
		}
	};
}
