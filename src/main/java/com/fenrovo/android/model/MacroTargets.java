/*
 * Holds four daily macro targets read from a JSON object and passes them between Android
 * components in a Parcel. The JSON constructor needs all four keys and throws JSONException if any
 * of them is missing or not a number. The Parcel constructor and writeToParcel must use the same
 * field order.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Daily macro targets from the summary's "macros": energy in kcal, protein, carbs and fat in grams.
 */
public class MacroTargets implements Parcelable {
	private double energy;
	private double protein;
	private double carbs;
	private double fat;

	/**
	 * All values stay 0.
	 */
	public MacroTargets() {
	}

	public MacroTargets(JSONObject jo) throws JSONException {
		energy = jo.getDouble("energy");
		protein = jo.getDouble("protein");
		carbs = jo.getDouble("carbs");
		fat = jo.getDouble("fat");
	}

	/**
	 * Reads energy, protein, carbs and then fat; a different order would swap values silently.
	 */
	protected MacroTargets(Parcel in) {
		energy = in.readDouble();
		protein = in.readDouble();
		carbs = in.readDouble();
		fat = in.readDouble();
	}

	public double getEnergy() {
		return energy;
	}

	public double getProtein() {
		return protein;
	}

	public double getCarbs() {
		return carbs;
	}

	public double getFat() {
		return fat;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Same order as the Parcel constructor.
		dest.writeDouble(energy);
		dest.writeDouble(protein);
		dest.writeDouble(carbs);
		dest.writeDouble(fat);
	}

	/**
	 * Android calls this to rebuild instances, and arrays of them, from a Parcel.
	 */
	public static final Creator<MacroTargets> CREATOR = new Creator<MacroTargets>() {
		@Override
		public MacroTargets createFromParcel(Parcel in) {
			return new MacroTargets(in);
		}

		@Override
		public MacroTargets[] newArray(int size) {
			return new MacroTargets[size];
		}
	};
}
