/*
 * Stores a wall-clock time as byte hours, minutes and seconds, parsed from "H:M[:S]" strings,
 * taken from the current clock, or read from a Parcel. toString feeds toStringHoursMinutes, which
 * reformats it for the 12- or 24-hour preference and adds AM or PM from the stored 24-hour value.
 */
package com.fenrovo.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenrovo.android.utils.FenrovoQuery;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Time implements Parcelable {
    
	private byte hours;
	private byte minutes;
	private byte seconds;
	
	@SuppressWarnings("unused")
	private Time(){};
	
	/**
	 * Splits on ':' and needs at least two parts; e.g. "7:05" gives 7, 5 and seconds 0.
	 * Non-numeric parts throw NumberFormatException.
	 */
	public Time(String time) {
		String[] components = time.split(":");
		this.hours = Byte.parseByte(components[0]);
		this.minutes = Byte.parseByte(components[1]);
		if (components.length > 2) {
			this.seconds = Byte.parseByte(components[2]);
		}
	}
	
	public Time(byte hours, byte minutes) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = 0;
	}
	
	
	public Time(Parcel in) {
		hours = in.readByte();
		minutes = in.readByte();
		seconds = in.readByte();
	}

	/**
	 * The constructors do no range checks, so "25:00" builds a Time that fails here.
	 */
	public boolean isValidTime() {
		if (hours < 0 || hours > 23)
			return false;
		if (minutes > 59 || minutes < 0)
			return false;
		if (seconds > 59 || seconds < 0)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		// Pads hours and minutes to two digits, e.g. 7, 5, 0 gives "07:05:0".
		return "" + (hours < 10 ? "0" + hours : hours) + ":" +
				   (minutes < 10 ? "0" + minutes : minutes) + ":" +
				   seconds;
	}
	public byte getHours(boolean hrs24) {
		return getHours(hrs24, hours);
	}
    
    /**
     * In 12-hour mode 0 becomes 12 and 13 to 23 drop by 12, so 0 gives 12, 12 stays 12 and 15
     * gives 3; in 24-hour mode the value is unchanged.
     */
    public static byte getHours(boolean hrs24, byte hours) {
        byte hrs = hours;
        if (!hrs24) {
            if (hrs > 12) {
                hrs -= 12;
            } else if (hrs == 0) {
                hrs = 12;
            }
        }
        return hrs;
    }

	/**
	 * always returns in 24hr.
	 */
	public byte getHours() {
		return hours;
	}

	public byte getMinutes() {
		return minutes;
	}

	public byte getSeconds() {
		return seconds;
	}

	public static String toStringHoursMinutes(Time time) throws ParseException {
        boolean twentyfourhourClock = FenrovoQuery.getBooleanPref("time.24hr", false);
		SimpleDateFormat sdfIn = new SimpleDateFormat(twentyfourhourClock ? "HH:mm" : "h:mm");
		SimpleDateFormat sdfOut = new SimpleDateFormat( twentyfourhourClock ? "HH:mm:ss" : "hh:mm:ss");
		// sdfOut parses the toString text and sdfIn formats it; the suffix is " PM" when stored
		// hours are 12 or more.
		return sdfIn.format(sdfOut.parse(time.toString())) + (twentyfourhourClock ? "" : time.hours >= 12 ? " PM" : " AM");
	}

	public static Time createTime(String time) {
		return time != null ? new Time(time)  : null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(this.hours);
		dest.writeByte(this.minutes);
		dest.writeByte(this.seconds);
	}

	public static final Creator<Time> CREATOR = new Creator<Time>() {
		@Override
		public Time createFromParcel(Parcel in) {
			return new Time(in);
		}

		@Override
		public Time[] newArray(int size) {
			return new Time[size];
		}
	};

	public static Time fromCurrentTime() {
		Calendar c = Calendar.getInstance();
		// Seconds are dropped, so they read back as 0.
		return new Time((byte)c.get(Calendar.HOUR_OF_DAY), (byte)c.get(Calendar.MINUTE));
	}
}
