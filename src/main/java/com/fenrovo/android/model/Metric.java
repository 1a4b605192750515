package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.FenrovoApplication;

import java.io.Serializable;
import java.util.List;

/**
 * A biometric kind (weight, height, ...) with the units it can be entered in. Filled by MetricsCache.
 * Serializable too: an Object[] of metrics travels as an Intent extra (TrendsSettingFragment).
 */
public class Metric implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private Unit[] units = new Unit[0];

	public Metric() {
	}

	protected Metric(Parcel in) {
		id = in.readInt();
		name = in.readString();
		units = in.createTypedArray(Unit.CREATOR);
	}

	/** The cached metric with that id, or null if unknown. */
	public static Metric getMetric(int id) {
		return FenrovoApplication.get().getMetricsCache().get(id);
	}

	/** All cached metrics, in ascending id order. */
	public static List<Metric> getMetrics() {
		return FenrovoApplication.get().getMetricsCache().getAll();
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

	public Unit[] getUnits() {
		return units;
	}

	public void setUnits(Unit[] units) {
		this.units = units;
	}

	/** The unit with that id, or null. */
	public Unit getUnit(int unitId) {
		for (Unit u : units) {
			if (u.getId() == unitId) {
				return u;
			}
		}
		return null;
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
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeTypedArray(units, flags);
	}

	public static final Parcelable.Creator<Metric> CREATOR = new Parcelable.Creator<Metric>() {
		@Override
		public Metric createFromParcel(Parcel in) {
			return new Metric(in);
		}

		@Override
		public Metric[] newArray(int size) {
			return new Metric[size];
		}
	};
}
