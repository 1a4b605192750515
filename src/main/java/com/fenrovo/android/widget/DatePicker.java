/*
 * Lays out month, day and year NumberPicker wheels in a row and keeps the day wheel's maximum
 * matched to the selected month and year. One shared listener handles a change on any wheel. It
 * first refreshes the day range, then, if a DateWatcher is set, reports the selected date as a
 * cleared Calendar. The wheels start at today's date; initData sets the year and month before the
 * day, so the day is checked against the right month.
 */
package com.fenrovo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.fenrovo.android.model.Day;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Month, day and year wheels. getMonth() is 1-based (as in Day); initData(int,int,int) and the
 * Calendar given to the DateWatcher use Calendar's zero-based month.
 */
public class DatePicker extends LinearLayout {

    /**
     * Called after a change on any wheel, with a Calendar that holds only the chosen year, month
     * and day.
     */
    public interface DateWatcher {
        void onDateChanged(Calendar c);
    }

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private NumberPicker yearPicker;
    private DateWatcher dateWatcher;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        monthPicker = addPicker();
        // The wheel holds 1 to 12, one ahead of Calendar's month numbers.
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        String[] months = new String[12];
        // getShortMonths can return 13 names, the last for calendars with a thirteenth month, so
        // only the first 12 are copied to match the wheel's 12 values.
        System.arraycopy(new DateFormatSymbols().getShortMonths(), 0, months, 0, 12);
        monthPicker.setDisplayedValues(months);

        dayPicker = addPicker();
        // The day maximum is left to updateDayRange, which sets it once a month and year are
        // known.
        dayPicker.setMinValue(1);

        yearPicker = addPicker();
        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(MAX_YEAR);
        // Stops the year from wrapping from the last year round to the first.
        yearPicker.setWrapSelectorWheel(false);

        NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The range is updated first so the day is clamped before getDay() is read: moving
                // from 31 January to February lowers the maximum to 28 or 29, and NumberPicker
                // pulls the day down with it.
                updateDayRange();
                if (dateWatcher != null) {
                    Calendar c = Calendar.getInstance();
                    // clear() drops the current time of day, so the reported Calendar is midnight
                    // of the chosen date.
                    c.clear();
                    c.set(getYear(), getMonth() - 1, getDay());
                    dateWatcher.onDateChanged(c);
                }
            }
        };
        monthPicker.setOnValueChangedListener(listener);
        dayPicker.setOnValueChangedListener(listener);
        yearPicker.setOnValueChangedListener(listener);

        Calendar today = Calendar.getInstance();
        initData(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    private NumberPicker addPicker() {
        NumberPicker picker = new NumberPicker(getContext());
        // Blocks focus on the wheels' inner text field, so values change by scrolling rather than
        // by typing.
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        // Width 0 with weight 1 gives the three wheels equal shares of the row.
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    /**
     * Limits the day wheel to the length of the selected month.
     */
    private void updateDayRange() {
        Calendar c = Calendar.getInstance();
        c.clear();
        // Day 1 of the chosen month makes getActualMaximum return that month's length: February
        // 2024 gives 29, February 2023 gives 28.
        c.set(yearPicker.getValue(), monthPicker.getValue() - 1, 1);
        dayPicker.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * A null day shows today.
     */
    public void initData(Day day) {
        if (day == null) {
            day = Day.today();
        }
        // Day's month is 1-based, so it is shifted to the zero-based month the other overload
        // takes.
        initData(day.getYear(), day.getMonth() - 1, day.getDay());
    }

    /**
     * month is zero-based, as in Calendar.
     */
    public void initData(int year, int month, int dayOfMonth) {
        yearPicker.setValue(year);
        monthPicker.setValue(month + 1);
        // The day range must match the new month before the day is set; otherwise a day such as 31
        // would be judged against the previous month's length. Programmatic setValue does not fire
        // the change listener, so initData does not notify the DateWatcher.
        updateDayRange();
        dayPicker.setValue(dayOfMonth);
    }

    public void setDateChangedListener(DateWatcher watcher) {
        this.dateWatcher = watcher;
    }

    public int getYear() {
        return yearPicker.getValue();
    }

    /**
     * 1 to 12.
     */
    public int getMonth() {
        return monthPicker.getValue();
    }

    public int getDay() {
        return dayPicker.getValue();
    }
}
