/*
 * Carries one report made of a Summary, a SparseArray of double amounts keyed by int, and a
 * SparseArray of FoodContributor lists, and moves it through a Parcel. The no-argument constructor
 * fills every field with an empty container, so the getters return non-null objects until a setter
 * replaces them. To parcel the report, writeToParcel splits the amounts into parallel key and
 * value arrays and the Parcel constructor puts them back into a new SparseArray.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.List;

public class NutrientReport implements Parcelable {

    private Summary summary;
    private SparseArray<Double> amounts;
    private SparseArray<List<FoodContributor>> contributors;

    public NutrientReport() {
        amounts = new SparseArray<Double>();
        summary = new Summary();
        contributors = new SparseArray<List<FoodContributor>>();
    }

    public void setSummary(Summary summary) {
        this.summary = summary;
    }

    public Summary getSummary() {
        return summary;
    }

    public void setAmounts(SparseArray<Double> vals) {
        this.amounts = vals;
    }
    public SparseArray<Double> getAmounts() {
        return amounts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.summary, flags);

        // Sparse to 2 arrays
        double[] values = new double[amounts.size()];
        int[] keys = new int[amounts.size()];
        // keyAt and valueAt with the same index return one entry, so keys[i] and values[i] stay
        // paired; each Double is unboxed into the primitive array.
        for (int i = 0; i < amounts.size(); i++) {
            keys[i] = amounts.keyAt(i);
            values[i] = amounts.valueAt(i);
        }
        dest.writeIntArray(keys);
        dest.writeDoubleArray(values);
        // Contributors go last through Parcel's generic SparseArray writer and are read back with
        // FoodContributor's class loader.
        dest.writeSparseArray(contributors);
    }

    protected NutrientReport(Parcel in) {
        this.summary = in.readParcelable(Summary.class.getClassLoader());
        // The read order matches writeToParcel: summary, then keys, then values, then contributors.
        int[] keys = in.createIntArray();
        double[] values = in.createDoubleArray();
        this.amounts = new SparseArray<Double>();
        this.contributors = in.readSparseArray(FoodContributor.class.getClassLoader());
        // Bounded by values.length, which equals keys.length when the parcel came from
        // writeToParcel; each put restores one key/value pair.
        for (int i = 0; i < values.length; i++) {
            this.amounts.put(keys[i], values[i]);
        }
    }

    public static final Parcelable.Creator<NutrientReport> CREATOR = new Parcelable.Creator<NutrientReport>() {
        @Override
        public NutrientReport createFromParcel(Parcel source) {
            return new NutrientReport(source);
        }

        @Override
        public NutrientReport[] newArray(int size) {
            return new NutrientReport[size];
        }
    };

    public SparseArray<List<FoodContributor>> getContributors() {
        return contributors;
    }

    public void setContributors(SparseArray<List<FoodContributor>> contributors) {
        this.contributors = contributors;
    }
}
