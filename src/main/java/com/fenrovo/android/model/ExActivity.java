/*
 * Describes an exercise activity type by id, name, group and a calorie value. It converts to and
 * from JSON objects and arrays and writes to and reads from a Parcel. getCaloriesBurned turns the
 * stored calorie value into an energy estimate for a given number of minutes, using the user's BMR
 * and weight from FenrovoQuery.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActivity implements Parcelable 
{
	public static final Parcelable.Creator<ExActivity> CREATOR =
			new Parcelable.Creator<ExActivity>() 
	{
		public ExActivity createFromParcel(Parcel source) 
		{
			return new ExActivity(source);
		}
		
		public ExActivity[] newArray(int size) 
		{
			return new ExActivity[size];
		}
	};
	
	private static final long serialVersionUID = 1L;
	
	private int id;
	private String name;
	private String group;
	private double calories;
	
	public JSONObject toJSON() throws JSONException
	{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
		jsonObject.put("name", name);
		jsonObject.put("group", group);
		jsonObject.put("calories", calories);
		
		return jsonObject;	
	}
	
	public static JSONArray toJSON(ExActivity[] acts) throws JSONException
	{
		JSONArray ja = new JSONArray();
		for (int x = 0; x < acts.length; x++)
		{
			ja.put(acts[x].toJSON());
		}
		return ja;
	}
	
	/**
	 * Sets only the keys present, so missing keys keep their defaults; a null object yields an
	 * activity with id 0, null name and group, and 0 calories.
	 */
	public static ExActivity fromJSON(JSONObject jo) throws JSONException
	{
		ExActivity act = new ExActivity();
		if (jo != null)
		{
			if (jo.has("id"))
				act.setId(jo.getInt("id"));
			if (jo.has("name"))
				act.setName(jo.getString("name"));
			if (jo.has("group"))
				act.setGroup(jo.getString("group"));
			if (jo.has("calories"))
				act.setCalories(jo.getDouble("calories"));
		}
		return act;
	}
	
	/**
	 * Builds an array the same length as the JSON array and keeps element order, the reverse of
	 * toJSON(ExActivity[]).
	 */
	public static ExActivity[] fromJSON(JSONArray ja) throws JSONException
	{
		ExActivity[] acts = new ExActivity[ja.length()];
		for (int x = 0; x < ja.length(); x++)
		{
			acts[x] = fromJSON(ja.getJSONObject(x));
		}
		return acts;
	}
	
	public void setName(String string)
	{
		this.name = string;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setGroup(String string)
	{
		this.group = string;
	}
	
	public String getGroup()
	{
		return group;
	}
	
	public void setId(int id) 
	{
		this.id = id;
	}
	
	public int getId() 
	{
		return id;
	}
	
	public void setCalories(double value) 
	{
		calories = value;
	}
	
	public double getCalories() 
	{
		return calories;
	}
	
	/**
	 * Spreads the daily BMR over 1440 minutes and converts weight from pounds to kilograms. It
	 * scales the stored calorie value by the ratio computed from BMR and weight, then multiplies
	 * by the per-minute rate and by minutes, so the result grows linearly with minutes.
	 */
	public double getCaloriesBurned( double minutes )
	{
		double bmr = FenrovoQuery.getBMR();
		double averageCaloriesPerMinute = bmr / 1440.0;
    	double weightinKilograms = FenrovoQuery.getWeightInPounds() * 0.45359237038;

    	double realMet = (this.calories / 0.45359237038) - 1.0f;
    	double millilitersOfOxygen = (bmr / 7200) * 1000;
    	double MetOfRest = millilitersOfOxygen / weightinKilograms;
    	
    	realMet *= (3.5 / MetOfRest);
    	
    	double calories = realMet * averageCaloriesPerMinute * minutes;
    	// Clamps at zero, which is reached when the stored calorie value is below 0.45359237038
    	// (realMet turns negative) or when minutes is negative.
    	if (calories < 0) {
    		calories = 0;
    	}
    	
        return calories;
	}
	
	public String toString() 
	{
		return name +"\t"+this.calories;
	}
	
	public ExActivity() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeString(this.name);
		dest.writeString(this.group);
		dest.writeDouble(this.calories);
	}

	protected ExActivity(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.group = in.readString();
		this.calories = in.readDouble();
	}
}
