/*
 * Holds a breakdown of energy burned as plain doubles: a total plus kcal and percent figures for
 * bmr, activity, exercise and surplus. Values come from a JSONObject whose keys equal the field
 * names, from a Parcel, or from setters, and nothing in the class derives one figure from another,
 * so the total is never checked against its parts. writeToParcel and the Parcel constructor share
 * one fixed field order that both must keep.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Burned implements Parcelable {
    private double total;
    private double surplus_percent;
    private double surplus_kcal;
    private double activity_percent;
    private double exercise_percent;
    private double exercise_kcal;
    private double bmr_kcal;
    private double activity_kcal;
    private double bmr_percent;

    /**
     * Leaves every figure at 0.0 until setters are called.
     */
    public Burned() {
        // Default constructor
    }

    /**
     * Every key is required: getDouble throws JSONException when a key is missing or cannot be
     * read as a number, stopping at the first failure; a numeric string such as "12.5" is
     * accepted.
     */
    public Burned(JSONObject burnedObject) throws JSONException {
        total = burnedObject.getDouble("total");
        surplus_percent = burnedObject.getDouble("surplus_percent");
        surplus_kcal = burnedObject.getDouble("surplus_kcal");
        activity_percent = burnedObject.getDouble("activity_percent");
        exercise_percent = burnedObject.getDouble("exercise_percent");
        exercise_kcal = burnedObject.getDouble("exercise_kcal");
        bmr_kcal = burnedObject.getDouble("bmr_kcal");
        activity_kcal = burnedObject.getDouble("activity_kcal");
        bmr_percent = burnedObject.getDouble("bmr_percent");
    }

    /**
     * Reads the nine doubles in the order writeToParcel writes them; because every field is a
     * double, a mismatch would not fail but would silently put values into the wrong fields.
     */
    protected Burned(Parcel in) {
        total = in.readDouble();
        surplus_percent = in.readDouble();
        surplus_kcal = in.readDouble();
        activity_percent = in.readDouble();
        exercise_percent = in.readDouble();
        exercise_kcal = in.readDouble();
        bmr_kcal = in.readDouble();
        activity_kcal = in.readDouble();
        bmr_percent = in.readDouble();
    }

    /**
     * This order defines the Parcel layout, total first and bmr_percent last.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(total);
        dest.writeDouble(surplus_percent);
        dest.writeDouble(surplus_kcal);
        dest.writeDouble(activity_percent);
        dest.writeDouble(exercise_percent);
        dest.writeDouble(exercise_kcal);
        dest.writeDouble(bmr_kcal);
        dest.writeDouble(activity_kcal);
        dest.writeDouble(bmr_percent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android recreate Burned objects and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<Burned> CREATOR = new Creator<Burned>() {
        @Override
        public Burned createFromParcel(Parcel in) {
            return new Burned(in);
        }

        @Override
        public Burned[] newArray(int size) {
            return new Burned[size];
        }
    };

    /**
     * Accessors keep the snake_case field names and copy values with no range check, so negative
     * or above-100 percentages are stored as given.
     */
    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getSurplus_percent() {
        return surplus_percent;
    }

    public void setSurplus_percent(double surplus_percent) {
        this.surplus_percent = surplus_percent;
    }

    public double getSurplus_kcal() {
        return surplus_kcal;
    }

    public void setSurplus_kcal(double surplus_kcal) {
        this.surplus_kcal = surplus_kcal;
    }

    public double getActivity_percent() {
        return activity_percent;
    }

    public void setActivity_percent(double activity_percent) {
        this.activity_percent = activity_percent;
    }

    public double getExercise_percent() {
        return exercise_percent;
    }

    public void setExercise_percent(double exercise_percent) {
        this.exercise_percent = exercise_percent;
    }

    public double getExercise_kcal() {
        return exercise_kcal;
    }

    public void setExercise_kcal(double exercise_kcal) {
        this.exercise_kcal = exercise_kcal;
    }

    public double getBmr_kcal() {
        return bmr_kcal;
    }

    public void setBmr_kcal(double bmr_kcal) {
        this.bmr_kcal = bmr_kcal;
    }

    public double getActivity_kcal() {
        return activity_kcal;
    }

    public void setActivity_kcal(double activity_kcal) {
        this.activity_kcal = activity_kcal;
    }

    public double getBmr_percent() {
        return bmr_percent;
    }

    public void setBmr_percent(double bmr_percent) {
        this.bmr_percent = bmr_percent;
    }


}
