/*
 * Public value holder that pairs a name with two figures, perGram and perCalorie, and passes them
 * through a Parcel in the order name, perGram, perCalorie.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OracleResult implements Parcelable {
    public String name;
    public double perGram;
    public double perCalorie;

    public OracleResult(String name, double perGram, double perCalorie) {
        this.name = name;
        this.perGram = perGram;
        this.perCalorie = perCalorie;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(name);
        parcel.writeDouble(perGram);
        parcel.writeDouble(perCalorie);
    }

    protected OracleResult(Parcel in) {
        // Must read the fields in the same order writeToParcel writes them.
        name = in.readString();
        perGram = in.readDouble();
        perCalorie = in.readDouble();
    }

    public static final Parcelable.Creator<OracleResult> CREATOR = new Parcelable.Creator<OracleResult>() {
        public OracleResult createFromParcel(Parcel in) {
            return new OracleResult(in);
        }

        public OracleResult[] newArray(int size) {
            return new OracleResult[size];
        }
    };
}
