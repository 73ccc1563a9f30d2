/*
 * Shows a year wheel whose ends are stored separately, so each setter can change one end and pass
 * both to setRange. setRange clamps the selection into the new years and leaves it unchanged while
 * the start lies above the end. Selection and listener calls go straight to WheelPicker.
 */
package com.components;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * A wheel of years, from 50 years before this year to 50 after until setStartYear and setEndYear
 * change them. It starts on this year.
 */
public class YearPicker extends WheelPicker {

    private OnValueChangedListener listener;

    private int startYear, endYear;

    public YearPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        startYear = year - 50;
        endYear = year + 50;
        setRange(startYear, endYear);
        // Runs after the range exists, so the clamp uses these years. It fires onValueChanged
        // while the listener is still null.
        setSelectedYear(year, false);
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
        setRange(startYear, endYear);
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
        setRange(startYear, endYear);
    }

    public void setSelectedYear(int year, boolean animated) {
        setValue(year, animated);
    }

    public int getSelectedYear() {
        return getValue();
    }

    @Override
    protected void onValueChanged(int value) {
        if (listener != null) {
            listener.onYearChanged(value);
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public interface OnValueChangedListener {
        void onYearChanged(int year);
    }
}
