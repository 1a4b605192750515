/*
 * Keeps foods in one static map keyed by food id. Each read, write and sweep locks the map object
 * itself, so these steps never overlap on the same map.
 */
package com.fenrovo.android.model.caches;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.fenrovo.android.model.Food;

public class FoodCache {
    private static SparseArray<Food> foods = new SparseArray<>();


    @Nullable
    public static Food get(int foodId) {
        if (foods == null) return null;
        synchronized (foods) {
            return foods.get(foodId);
        }
    }

    public static void put(Food food) {
        if (foods == null) foods = new SparseArray<>();
        synchronized (foods) {
            foods.put(food.getFoodId(), food);
        }
    }

    public static void remove(int foodId) {
        if (foods != null) {
            synchronized (foods) {
                foods.remove(foodId);
            }
        }
    }

    /**
     * Changes each cached Food object in place, so any caller already holding one of them sees the
     * new setting.
     */
    public static void adjustNetCarbs(boolean netCarbs) {
        synchronized (foods){
            int nsize = foods.size();
            for (int i = 0; i < nsize; i ++){
                Food f = foods.valueAt(i);
                f.setNetCarbs(netCarbs);
            }
        }
    }
}
