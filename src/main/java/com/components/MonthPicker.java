/*
 * Shows the month wheel for one stored year, cut to the min and max dates. setYear derives the
 * month range from the two yyyymmdd bounds and passes it to setRange. The bound setters convert a
 * millisecond time with dateNumber and rebuild the range for the stored year; DayPicker uses
 * dateNumber as well.
 */
package com.components;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * A wheel of the months 1 to 12 of a year that lie within the min and max dates. It starts on this
 * month of this year.
 */
public class MonthPicker extends WheelPicker {

    private OnValueChangedListener listener;

    private int year;

    // The bounds as yyyymmdd numbers.
    private int minDate = 0, maxDate = Integer.MAX_VALUE;

    public MonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        setYear(today.get(Calendar.YEAR));
        setSelectedMonth(today.get(Calendar.MONTH) + 1, false);
    }

    public void setYear(int year) {
        this.year = year;
        // A bound divided by 100 is its yyyymm, and subtracting year * 100 leaves its month in
        // this year. A min of 20240315 in 2024 gives 202403 - 202400 = 3. The default max gives a
        // huge number, which the 12 caps.
        setRange(Math.max(1, minDate / 100 - year * 100), Math.min(12, maxDate / 100 - year * 100));
    }

    public void setMinDate(long date) {
        minDate = dateNumber(date);
        setYear(year);
    }

    public void setMaxDate(long date) {
        maxDate = dateNumber(date);
        setYear(year);
    }

    public void setSelectedMonth(int month, boolean animated) {
        setValue(month, animated);
    }

    public int getSelectedMonth() {
        return getValue();
    }

    /** The date of time in the default time zone as a yyyymmdd number. */
    static int dateNumber(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Calendar months count from 0, hence the + 1. For 15 March 2024, (202400 + 2 + 1) * 100 +
        // 15 gives 20240315.
        return (calendar.get(Calendar.YEAR) * 100 + calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onValueChanged(int value) {
        if (listener != null) {
            listener.onMonthChanged(value);
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public interface OnValueChangedListener {
        void onMonthChanged(int month);
    }
}
