package com.fenrovo.android.model;

/**
 * One point of a trends chart: a day and its value.
 */
public class ChartData {

	private Day day;
	private Double value;

	public ChartData() {
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public Double getValue() {
		return value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	/** The value to plot; 0 when there is none. */
	public double getValueOfChart() {
		return value == null ? 0 : value;
	}
}
