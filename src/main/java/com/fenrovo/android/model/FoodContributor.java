/*
 * For each target nutrient, adds up how much each food contributes across a set of servings and
 * keeps the ten largest. Results are keyed by nutrient id in a SparseArray, and nutrients with no
 * positive contribution get no entry. It is also Parcelable, writing amount and then foodId.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodContributor implements Parcelable {
	private int foodId;
	private double amount;

	public FoodContributor() {
	}

	public FoodContributor(int foodId, double amount) {
		this.amount = amount;
		this.foodId = foodId;
	}

	public double getAmount() {
		return this.amount;
	}

	public int getFoodId() {
		return this.foodId;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setFoodId(int foodId) {
		this.foodId = foodId;
	}

	/**
	 * Servings of the same food are merged by summing, and only positive amounts count. Example:
	 * two servings of food 7 giving 3.0 and 2.5 of a nutrient become one contributor with 5.5.
	 * Null or empty targets give an empty array.
	 */
	public static SparseArray<List<FoodContributor>> getFoodContributors(Serving[] list) {
		SparseArray<List<FoodContributor>> foodList = new SparseArray<>();
		Target[] targets = Target.getTargets();

		if (targets != null && targets.length > 0) {
			for (int i = 0; i < targets.length; i++) {
				Target t = targets[i];
				Map<Integer, FoodContributor> foodMap = new HashMap<>();

				for (Serving entry : list) {
					double amount = entry.getNutrientAmount(t.getNutrientId());
					if (amount > 0) {
						FoodContributor fc = foodMap.get(entry.getFoodId());
						if (fc != null) {
							fc.setAmount(fc.getAmount() + amount);

						} else {
							FoodContributor created = new FoodContributor(entry.getFoodId(), amount);
							foodMap.put(entry.getFoodId(), created);
						}
					}
				}

				// Only nutrients that received at least one positive contribution get a list.
				if (!foodMap.isEmpty()) {
					List<FoodContributor> contributors = new ArrayList<>();
					for (Integer key:foodMap.keySet()) {
						contributors.add(foodMap.get(key));
					}
					foodList.put(t.getNutrientId(), contributors);
				}

				if (foodList.get(t.getNutrientId()) != null && !foodList.get(t.getNutrientId()).isEmpty()) {
					// Sorts in descending order by amount, so the largest contributor comes first.
					Collections.sort(foodList.get(t.getNutrientId()), new Comparator<FoodContributor>() {
						@Override
						public int compare(FoodContributor s1, FoodContributor s2) {
							return Double.compare(s2.getAmount(), s1.getAmount());
						}
					});

					// Keeps the first ten entries as a subList view of the sorted list.
					if (foodList.get(t.getNutrientId()).size() > 10) {
						List<FoodContributor> contributors = foodList.get(t.getNutrientId()).subList(0, 10);
						foodList.put(t.getNutrientId(), contributors);
					}
				}
			}
		}
		return foodList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Must be read back in the same order by the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(this.amount);
		dest.writeInt(this.foodId);
	}

	protected FoodContributor(Parcel in) {
		this.amount = in.readDouble();
		this.foodId = in.readInt();
	}

	public static final Parcelable.Creator<FoodContributor> CREATOR = new Parcelable.Creator<FoodContributor>() {
		@Override
		public FoodContributor createFromParcel(Parcel source) {
			return new FoodContributor(source);
		}

		@Override
		public FoodContributor[] newArray(int size) {
			return new FoodContributor[size];
		}
	};
}
