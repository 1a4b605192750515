/*
 * Holds a day's burned, consumed and macro-target data plus an optional weight goal and a targets
 * percentage, built empty, from a JSON result, or from a Parcel. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Summary implements Parcelable{

	private Burned burned;
	private Consumed consumed;
	private MacroTargets macroTargets;
	private Double weight_goal;
	private Double targets_percent;

	/**
	 * targets_percent stays null here, so getTotal_percent reports 0.0 while getTargets_percent
	 * returns null.
	 */
	public Summary()
	{
		burned = new Burned();
		consumed = new Consumed();
		macroTargets = new MacroTargets();
		weight_goal = null;
	}

	/**
	 * "burned", "consumed", "macros" and "targets_percent" are required and throw JSONException if
	 * absent; weight_goal stays null when the key is missing.
	 */
	public Summary(JSONObject result) throws JSONException
	{
		burned = new Burned(result.getJSONObject("burned"));
		consumed = new Consumed(result.getJSONObject("consumed"));
		macroTargets = new MacroTargets(result.getJSONObject("macros"));
		if (result.has("weight_goal")) {
			weight_goal = result.getDouble("weight_goal");
		}
		targets_percent = result.getDouble("targets_percent");
	}
	public void setBurned(Burned burned) {
		this.burned = burned;
	}

	public Burned getBurned() {
		return burned;
	}

	public void setConsumed(Consumed consumed) {
		this.consumed = consumed;
	}

	public Consumed getConsumed() {
		return consumed;
	}

	public void setMacroTargets(MacroTargets macroTargets) {
		this.macroTargets = macroTargets;
	}

	public MacroTargets getMacroTargets() {
		return macroTargets;
	}

	public Double getWeight_goal() {
		return weight_goal;
	}

	public void setWeight_goal(Double weight_goal) {
		this.weight_goal = weight_goal;
	}

	/**
	 * Null-safe view of targets_percent; a Summary from the no-argument constructor gives 0.0.
	 */
	public Double getTotal_percent() {
		return targets_percent == null ? 0.0 : targets_percent;
	}

	public void setTotal_percent(Double total_percent) {
		this.targets_percent = total_percent;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.burned, flags);
		dest.writeParcelable(this.consumed, flags);
		dest.writeParcelable(this.macroTargets, flags);
		// writeValue is used for the two Doubles because either may be null, which writeDouble
		// cannot carry.
		dest.writeValue(this.weight_goal);
		dest.writeValue(this.targets_percent);
	}


	protected Summary(Parcel in) {
		this.burned = in.readParcelable(Burned.class.getClassLoader());
		this.consumed = in.readParcelable(Consumed.class.getClassLoader());
		this.macroTargets = in.readParcelable(MacroTargets.class.getClassLoader());
		this.weight_goal = (Double) in.readValue(Double.class.getClassLoader());
		this.targets_percent = (Double) in.readValue(Double.class.getClassLoader());
	}

	public static final Creator<Summary> CREATOR = new Creator<Summary>() {
		@Override
		public Summary createFromParcel(Parcel source) {
			return new Summary(source);
		}

		@Override
		public Summary[] newArray(int size) {
			return new Summary[size];
		}
	};

	public Double getTargets_percent() {
		return targets_percent;
	}

	public void setTargets_percent(Double targets_percent) {
		this.targets_percent = targets_percent;
	}
}
