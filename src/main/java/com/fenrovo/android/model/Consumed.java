/*
 * Holds a breakdown of energy consumed: a total, a deficit, and kcal, percent and gram figures for
 * protein, carbs, fat and alcohol. Values come from a JSONObject whose keys equal the field names,
 * from a Parcel, or from setters, and are stored exactly as given; the class never computes kcal
 * from grams, percentages from kcal, or the total from its parts. writeToParcel and the Parcel
 * constructor share one fixed field order that both must keep.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Consumed implements Parcelable {
    private double total;
    private double fat_kcal;
    private double protein_percent;
    private double carbs_percent;
    private double fat_percent;
    private double deficit_percent;
    private double alcohol_kcal;
    private double alcohol_percent;
    private double carbs_kcal;
    private double deficit_kcal;
    private double protein_kcal;
    private double protein_g;
    private double alcohol_g;
    private double fat_g;
    private double carbs_g;

    /**
     * Leaves all fifteen figures at 0.0 until setters are called.
     */
    public Consumed() {
        // Default constructor
    }

    /**
     * All fifteen keys are required; getDouble throws JSONException at the first missing or
     * non-numeric value and accepts numeric strings such as "12.5", so an object lacking any field
     * cannot be read with this constructor.
     */
    public Consumed(JSONObject consumedObject) throws JSONException {
        total = consumedObject.getDouble("total");
        fat_kcal = consumedObject.getDouble("fat_kcal");
        protein_percent = consumedObject.getDouble("protein_percent");
        carbs_percent = consumedObject.getDouble("carbs_percent");
        fat_percent = consumedObject.getDouble("fat_percent");
        deficit_percent = consumedObject.getDouble("deficit_percent");
        alcohol_kcal = consumedObject.getDouble("alcohol_kcal");
        alcohol_percent = consumedObject.getDouble("alcohol_percent");
        carbs_kcal = consumedObject.getDouble("carbs_kcal");
        deficit_kcal = consumedObject.getDouble("deficit_kcal");
        protein_kcal = consumedObject.getDouble("protein_kcal");
        protein_g = consumedObject.getDouble("protein_g");
        alcohol_g = consumedObject.getDouble("alcohol_g");
        fat_g = consumedObject.getDouble("fat_g");
        carbs_g = consumedObject.getDouble("carbs_g");
    }

    /**
     * Reads in exactly the order writeToParcel writes, total first and carbs_g last; since all
     * values are doubles, a reordering would not throw but would move numbers into the wrong
     * fields.
     */
    protected Consumed(Parcel in) {
        total = in.readDouble();
        fat_kcal = in.readDouble();
        protein_percent = in.readDouble();
        carbs_percent = in.readDouble();
        fat_percent = in.readDouble();
        deficit_percent = in.readDouble();
        alcohol_kcal = in.readDouble();
        alcohol_percent = in.readDouble();
        carbs_kcal = in.readDouble();
        deficit_kcal = in.readDouble();
        protein_kcal = in.readDouble();
        protein_g = in.readDouble();
        alcohol_g = in.readDouble();
        fat_g = in.readDouble();
        carbs_g = in.readDouble();
    }

    /**
     * Defines the Parcel layout; a new field must be added at the matching position in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(total);
        dest.writeDouble(fat_kcal);
        dest.writeDouble(protein_percent);
        dest.writeDouble(carbs_percent);
        dest.writeDouble(fat_percent);
        dest.writeDouble(deficit_percent);
        dest.writeDouble(alcohol_kcal);
        dest.writeDouble(alcohol_percent);
        dest.writeDouble(carbs_kcal);
        dest.writeDouble(deficit_kcal);
        dest.writeDouble(protein_kcal);
        dest.writeDouble(protein_g);
        dest.writeDouble(alcohol_g);
        dest.writeDouble(fat_g);
        dest.writeDouble(carbs_g);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android recreate Consumed objects and arrays from a Parcel through the protected
     * constructor.
     */
    public static final Creator<Consumed> CREATOR = new Creator<Consumed>() {
        @Override
        public Consumed createFromParcel(Parcel in) {
            return new Consumed(in);
        }

        @Override
        public Consumed[] newArray(int size) {
            return new Consumed[size];
        }
    };

    /**
     * Accessors copy values with no validation, so a percentage or deficit outside any expected
     * range is stored as given.
     */
    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getFat_kcal() {
        return fat_kcal;
    }

    public void setFat_kcal(double fat_kcal) {
        this.fat_kcal = fat_kcal;
    }

    public double getProtein_percent() {
        return protein_percent;
    }

    public void setProtein_percent(double protein_percent) {
        this.protein_percent = protein_percent;
    }

    public double getCarbs_percent() {
        return carbs_percent;
    }

    public void setCarbs_percent(double carbs_percent) {
        this.carbs_percent = carbs_percent;
    }

    public double getFat_percent() {
        return fat_percent;
    }

    public void setFat_percent(double fat_percent) {
        this.fat_percent = fat_percent;
    }

    public double getDeficit_percent() {
        return deficit_percent;
    }

    public void setDeficit_percent(double deficit_percent) {
        this.deficit_percent = deficit_percent;
    }

    public double getAlcohol_kcal() {
        return alcohol_kcal;
    }

    public void setAlcohol_kcal(double alcohol_kcal) {
        this.alcohol_kcal = alcohol_kcal;
    }

    public double getAlcohol_percent() {
        return alcohol_percent;
    }

    public void setAlcohol_percent(double alcohol_percent) {
        this.alcohol_percent = alcohol_percent;
    }

    public double getCarbs_kcal() {
        return carbs_kcal;
    }

    public void setCarbs_kcal(double carbs_kcal) {
        this.carbs_kcal = carbs_kcal;
    }

    /**
     * deficit_kcal and deficit_percent are separate fields; neither is derived from total or from
     * the other.
     */
    public double getDeficit_kcal() {
        return deficit_kcal;
    }

    public void setDeficit_kcal(double deficit_kcal) {
        this.deficit_kcal = deficit_kcal;
    }

    public double getProtein_kcal() {
        return protein_kcal;
    }

    public void setProtein_kcal(double protein_kcal) {
        this.protein_kcal = protein_kcal;
    }

    /**
     * Gram figures are held apart from the kcal figures, so changing protein_g leaves protein_kcal
     * and every percentage unchanged.
     */
    public double getProtein_g() {
        return protein_g;
    }

    public double getAlcohol_g() {
        return alcohol_g;
    }

    public double getFat_g() {
        return fat_g;
    }

    public double getCarbs_g() {
        return carbs_g;
    }

    /**
     * The gram setters overwrite the stored value directly, like the other setters.
     */
    public void setProtein_g(double value) {
        protein_g = value;
    }

    public void setAlcohol_g(double value) {
        alcohol_g = value;
    }

    public void setFat_g(double value) {
        fat_g = value;
    }

    public void setCarbs_g(double value) {
        carbs_g = value;
    }
}
