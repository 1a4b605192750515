/*
 * Stores a clock time as hour, minute and second bytes, parsed from "H:M" or "H:M:S" text, printed
 * back as text and passed through Parcels.
 */
package com.fenrovo.fenrovo.b;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeOfDay implements Parcelable {
    private byte hour;
    private byte minute;
    private byte second;

    private TimeOfDay() {
    }

    public TimeOfDay(Parcel in) {
        hour = in.readByte();
        minute = in.readByte();
        second = in.readByte();
    }

    /**
     * Each part is parsed as a byte, so values over 127 or non-numeric parts throw
     * NumberFormatException. A missing minute part throws ArrayIndexOutOfBoundsException, and
     * seconds stay 0 when omitted.
     */
    public TimeOfDay(String from) {
        String[] parts = from.split(":");

        hour = Byte.parseByte(parts[0]);
        minute = Byte.parseByte(parts[1]);

        if(parts.length > 2)
            second = Byte.parseByte(parts[2]);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Hour and minute are zero-padded but seconds are not, e.g. 7, 5 and 3 print as "07:05:3".
        return (hour < 10 ? "0" + hour : hour) + ":"
                + (minute < 10 ? "0" + minute : minute) + ":"
                + second;
    }

    /**
     * Writes the same byte order the Parcel constructor reads.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(hour);
        dest.writeByte(minute);
        dest.writeByte(second);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<TimeOfDay> CREATOR = new Parcelable.Creator<TimeOfDay>() {
        @Override
        public TimeOfDay createFromParcel(Parcel in) {
            return new TimeOfDay(in);
        }

        @Override
        public TimeOfDay[] newArray(int size) {
            return new TimeOfDay[size];
        }
    };
}
