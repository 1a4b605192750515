/*
 * Holds one entry of the user's own foods or recipes list: a food id, a name and a recipe flag.
 * copyFromJson builds two lists from the "foods" and "recipes" arrays. It then replaces both lists
 * on the current user through the application singleton, so a missing key replaces that list with
 * an empty one. Entries sort by name ignoring case and travel through Parcels with the flag stored
 * as a byte.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.FenrovoApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFood implements Parcelable, Comparable<MyFood> {

	private String name = "";
	private int foodId;
	private boolean recipe = false;

	protected MyFood(Parcel in) {
		this.foodId = in.readInt();
		this.name = in.readString();
		this.recipe = in.readByte() != 0;
	}
	
	public MyFood(boolean isRecipe) {
		this.recipe = isRecipe;
	}

	/**
	 * Throws JSONException if any entry lacks an int "id" or a string "name"; in that case neither
	 * user list is replaced, because the setters run only after both arrays parse.
	 */
	public static void copyFromJson(JSONObject jo) throws JSONException {
		List<MyFood> myFoods = new ArrayList<MyFood>();
		List<MyFood> myRecipes = new ArrayList<MyFood>();
		if (jo.has("foods")) {
			JSONArray jArray1 = jo.getJSONArray("foods");
			for (int i=0; i < jArray1.length(); i++) {
				JSONObject jo1 = jArray1.getJSONObject(i);
				MyFood food = new MyFood(false);
				food.setFoodId(jo1.getInt("id"));
				food.setName(jo1.getString("name"));
				myFoods.add(food);
			}
		}
		if (jo.has("recipes")) {
			JSONArray jArray2 = jo.getJSONArray("recipes");
			for (int i=0; i < jArray2.length(); i++) {
				JSONObject jo2 = jArray2.getJSONObject(i);
				MyFood food = new MyFood(true);
				food.setFoodId(jo2.getInt("id"));
				food.setName(jo2.getString("name"));
				myRecipes.add(food);
			}
		}
		FenrovoApplication.get().getUser_2().setMyFoods(myFoods);
		FenrovoApplication.get().getUser_2().setMyRecipes(myRecipes);
	}

	public int getFoodId() {
		return foodId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFoodId(int id) {
		this.foodId = id;
	}

	public boolean isRecipe() {
		return recipe;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.foodId);
		dest.writeString(this.name);
		dest.writeByte(this.recipe ? (byte) 1 : (byte) 0);
	}

	public static final Creator<MyFood> CREATOR = new Creator<MyFood>() {
		@Override
		public MyFood createFromParcel(Parcel source) {
			return new MyFood(source);
		}

		@Override
		public MyFood[] newArray(int size) {
			return new MyFood[size];
		}
	};

	@Override
	public int compareTo(MyFood o) {
		try {
			// A null name on the other item compares as an empty string; any exception, such as
			// this item's own name being null, is printed and the two items count as equal.
			return getName().compareToIgnoreCase(o.getName() == null ? "" : o.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
}
