/*
 * Holds a single int calorie value, set at construction and changeable through the setter.
 */
package com.fenrovo.android.googlefit.entities;

public class Calorie {
    private int calorie;
    public Calorie(int value) {
        calorie = value;
    }

    public void setCalorie(int value) {
        calorie = value;
    }

    public int getCalorie() {
        return calorie;
    }
}
