/*
 * Shows the day wheel for one stored year and month, cut to the min and max dates. setMonth works
 * out the day range from the month's length and the two bounds and hands it to setRange, which
 * clamps the selection. setMinDate and setMaxDate convert a millisecond time with
 * MonthPicker.dateNumber and then rebuild the range for the stored month.
 */
package com.components;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * A wheel of the days of a month that lie within the min and max dates. It starts on today.
 */
public class DayPicker extends WheelPicker {

    private OnValueChangedListener listener;

    /**
     * The year and month last given to setMonth, kept so the bound setters can rebuild the same
     * range.
     */
    private int year, month;

    // The bounds as yyyymmdd numbers.
    private int minDate = 0, maxDate = Integer.MAX_VALUE;

    public DayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        Calendar today = Calendar.getInstance();
        setMonth(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
        // Runs after the range exists, so the clamp uses this month's days. Unless today is the
        // 1st, this fires onValueChanged while the listener is still null.
        setSelectedDay(today.get(Calendar.DAY_OF_MONTH), false);
    }

    /** Makes the days of month (1 to 12) of year that lie within the min and max dates. */
    public void setMonth(int year, int month) {
        this.year = year;
        this.month = month;
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, 1);
        // This is yyyymm00 for the month, so a bound minus it gives the bound's day here. For
        // month 3 of 2024 it is 20240300, and a min of 20240310 gives first day 10. A min in an
        // earlier month comes out negative and becomes 1, while a min in a later month exceeds the
        // month's length and leaves the range empty.
        int dayZero = (year * 100 + month) * 100;
        setRange(Math.max(1, minDate - dayZero),
                Math.min(calendar.getActualMaximum(Calendar.DAY_OF_MONTH), maxDate - dayZero));
    }

    public void setMinDate(long date) {
        minDate = MonthPicker.dateNumber(date);
        setMonth(year, month);
    }

    public void setMaxDate(long date) {
        maxDate = MonthPicker.dateNumber(date);
        setMonth(year, month);
    }

    public void setSelectedDay(int day, boolean animated) {
        setValue(day, animated);
    }

    public int getSelectedDay() {
        return getValue();
    }

    @Override
    protected void onValueChanged(int value) {
        if (listener != null) {
            listener.onDayChanged(value);
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public interface OnValueChangedListener {
        void onDayChanged(int day);
    }
}
