package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A calendar date with no time part. month runs 1–12 and day runs 1–31.
 */
public class Day implements Parcelable {
    private short year;
    private byte month;
    private byte day;

    public Day() {
    }

    /**
     * The fields come from the device's default time zone, so the same instant can give different
     * days on different devices.
     */
    public Day(long fromUnixTime) {
        this(new Date(fromUnixTime));
    }

    protected Day(Parcel in) {
        year = (short) in.readInt();
        month = in.readByte();
        day = in.readByte();
    }

    //YYYY-MM-DD
    public Day(String from) {
        String[] parts = from.split("-");

        year = (short) Integer.parseInt(parts[0]);
        month = (byte) Integer.parseInt(parts[1]);
        day = (byte) Integer.parseInt(parts[2]);
    }

    public Day(Date date) {
        setFromDate(date);
    }

    // day gets its own instance
    public Day(Day other) {
        year = other.year;
        month = other.month;
        day = other.day;
    }

    // month runs 1-12
    public Day(int year, int month, int day) {
        this.year = (short) year;
        this.month = (byte) month;
        this.day = (byte) day;
    }

    /**
     * The current app-local date.
     */
    public static Day today() {
        return new Day(new Date());
    }

    /**
     * Sets this calendar date to match the <strong>app-local</strong> fields
     * from the given date.
     */
    public void setFromDate(Date date) {
        // Date counts years from 1900 and months from 0, hence the +1900 and +1.
        year = (short) (date.getYear() + 1900);
        month = (byte) (date.getMonth() + 1);
        day = (byte) date.getDate();
    }

    public void setDate(Date date) {
        setFromDate(date);
    }

    /**
     * True if the date falls on this calendar day (local time).
     */
    public boolean isEqualDate(Date date) {
        return equals(new Day(date));
    }

    /**
     * Whole years from this date (a birthday) to today; 0 for today.
     */
    public int getAge() {
        Day now = today();
        int age = now.year - year;
        if (now.month < month || (now.month == month && now.day < day)) {
            age--;
        }
        return age;
    }

    public String getStringMonth() {
        return String.valueOf(getMonth());
    }

    /**
     * Compares local-midnight milliseconds of both dates.
     */
    public boolean isAfter(Day who) {
        return getTime() > who.getTime();
    }

    public byte getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Year goes in the upper 16 bits, month in bits 8–15 and day in the low 8, so the key is
     * year*65536 + month*256 + day. It stays consistent with equals for hashCode.
     */
    public int toKey() {
        return ((year << 16) | month << 8 | day);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Day) {
            Day who = (Day) o;

            return who.year == year && who.month == month
                    && who.day == day;
        }

        return false;
    }

    /*Date#getYear() and other methods are deprecated, but according to
        the Java docs, all other methods that accept or return year, month, date, hours, 
        minutes, and seconds values use the following representations:
        
        year - the year minus 1900; must be 0 to 8099. (Note that 8099 is 9999 minus 1900.)
        month -the month between 0-11.
        date - the day of the month between 1-31.
        hours - the hours between 0-23.
        minutes - the minutes between 0-59.
        seconds - the seconds between 0-59.
         */

    /**
     * Converts this calendar date to a Java Date instance in the
     * <strong>app-local</strong> time zone.
     */
    public Date toDate() {
        // Local midnight of this date. It is the inverse of setFromDate.
        return new Date(year - 1900, month - 1, day);
    }

    public long getTime() {
        return toDate().getTime();
    }

    public int hashCode() {
        return toKey();
    }

    @Override
    public String toString() {
        // There is no zero padding, so month 3 and day 5 end in "-3-5". This text is part of the
        // import ids, so changing the format lets earlier imports through again.
        return year + "-" + month + "-" + day;
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
        @Override
        public Day createFromParcel(Parcel in) {
            return new Day(in);
        }

        @Override
        public Day[] newArray(int size) {
            return new Day[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the Parcel constructor.
        dest.writeInt((int) year);
        dest.writeByte(month);
        dest.writeByte(day);
    }
}
