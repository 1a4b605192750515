/*
 * Stores protein, carbs, fat and alcohol amounts for an optional Day and exposes running totals
 * for drawing them stacked. Each OfChart getter adds the earlier amounts in the fixed order
 * protein, carbs, fat, alcohol, so getAlcoholOfChart returns the sum of all four.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CaloriesConsumed implements Parcelable {
    /**
     * Stays null until setDay is called; a null day is also written to and read back from a
     * Parcel.
     */
    private Day day = null;
    private double protein;
    private double carbs;
    private double fat;
    private double alcohol;


    public CaloriesConsumed() {
        protein = 0;
        carbs = 0;
        fat = 0;
        alcohol = 0;
    }

    /**
     * Reads in the order writeToParcel writes: the four amounts first, then day.
     */
    protected CaloriesConsumed(Parcel in) {
        protein = in.readDouble();
        carbs = in.readDouble();
        fat = in.readDouble();
        alcohol = in.readDouble();
        day = in.readParcelable(Day.class.getClassLoader());
    }

    public void setProtein(double value) {
        protein = value;
    }

    public double getProtein() {
        return protein;
    }

    public double getProteinOfChart() {
        return protein;
    }

    public void setCarbs(double value) {
        carbs = value;
    }

    public double getCarbs() {
        return carbs;
    }

    /**
     * Example: protein 20, carbs 30, fat 10, alcohol 5 gives chart values 20, 50, 60 and 65 for
     * protein, carbs, fat and alcohol.
     */
    public double getCarbsOfChart() {
        return carbs + protein;
    }

    public void setFat(double value) {
        fat = value;
    }

    public double getFat() {
        return fat;
    }

    public double getFatOfChart() {
        return fat + carbs + protein;
    }

    public void setAlcohol(double value) {
        alcohol = value;
    }

    public double getAlcohol() {
        return alcohol;
    }

    public double getAlcoholOfChart() {
        return alcohol + fat + carbs + protein;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public Day getDay(){
        return day;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Day goes last through writeParcelable, which also records null, so an unset day comes back
     * as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(protein);
        dest.writeDouble(carbs);
        dest.writeDouble(fat);
        dest.writeDouble(alcohol);
        dest.writeParcelable(day, flags);
    }

    public static final Creator<CaloriesConsumed> CREATOR = new Creator<CaloriesConsumed>() {
        @Override
        public CaloriesConsumed createFromParcel(Parcel in) {
            return new CaloriesConsumed(in);
        }

        @Override
        public CaloriesConsumed[] newArray(int size) {
            return new CaloriesConsumed[size];
        }
    };
}
