/*
 * Combines year, month and day wheel pickers, inflated from one layout, into a single date control
 * whose year wheel starts hidden. Each wheel reports its changes back to this class. A year change
 * refreshes the month and day wheels, and a month change refreshes the day wheel. Each change then
 * sends the current year, month and day to one optional listener. Styling setters and min/max
 * bounds are forwarded to all three wheels, and the selection can be read back as numbers or as a
 * formatted string.
 */
package defaultpackage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.components.DayPicker;
import com.components.MonthPicker;
import com.components.YearPicker;
import com.milavia.photo.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Registers itself as the value-changed listener of all three wheels in initViews, which is how
 * the cascades in the callbacks below are triggered.
 */
public class DatePickerLayout extends LinearLayout
        implements DayPicker.OnValueChangedListener,
        MonthPicker.OnValueChangedListener,
        YearPicker.OnValueChangedListener {

    private YearPicker yearPicker;

    private MonthPicker monthPicker;

    private DayPicker dayPicker;

    /**
     * The only receiver of date changes; while null, changes are not reported.
     */
    private OnDateChangedListener listener;

    /**
     * Upper bound in epoch milliseconds as last given to setMaxDate; null until that is called.
     */
    private Long maxDate;

    /**
     * Lower bound in epoch milliseconds as last given to setMinDate; null until that is called.
     */
    private Long minDate;

    public DatePickerLayout(Context context) {
        this(context, null);
    }

    public DatePickerLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters here. The layout must be inflated before initViews can find the wheels, and
     * the wheels must exist before initAttributes, whose setters dereference them.
     */
    public DatePickerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.layout_date, this);
        initViews();
        initAttributes(context, attrs);
        // The View constructor may already have applied a background from attrs while the wheels
        // were still null, so the overrides below skipped forwarding it; these lines copy that
        // background onto each wheel.
        yearPicker.setBackgroundDrawable(getBackground());
        monthPicker.setBackgroundDrawable(getBackground());
        dayPicker.setBackgroundDrawable(getBackground());
    }

    private void initAttributes(Context context, @Nullable AttributeSet attrs) {
        // Returns early when the view is created from code without attributes. The wheels then
        // keep their own defaults rather than the fallback values below, such as cyclic true or
        // two half-visible items.
        if (attrs == null) return;
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DatePickerLayout);
        int textSize = array.getDimensionPixelSize(R.styleable.DatePickerLayout_wheelTextSize,
                getResources().getDimensionPixelSize(R.dimen.WheelItemTextSize));
        int textColor = array.getColor(R.styleable.DatePickerLayout_wheelTextColor,
                Color.GRAY);
        boolean isCurtain = array.getBoolean(R.styleable.DatePickerLayout_wheelCurtainEnabled,
                true);
        boolean indicator = array.getBoolean(R.styleable.DatePickerLayout_wheelIndicatorEnabled,
                false);
        int halfVisibleItemCount = array.getInteger(R.styleable.DatePickerLayout_wheelHalfVisibleItemCount,
                2);
        int selectedItemTextColor = array.getColor(R.styleable.DatePickerLayout_wheelSelectedTextColor,
                Color.BLACK);
        int selectedItemTextSize = array.getDimensionPixelSize(R.styleable.DatePickerLayout_wheelSelectedTextSize,
                getResources().getDimensionPixelSize(R.dimen.WheelSelectedItemTextSize));
        int itemWidthSpace = array.getDimensionPixelSize(R.styleable.DatePickerLayout_wheelItemWidthSpace,
                getResources().getDimensionPixelOffset(R.dimen.WheelItemWidthSpace));
        int itemHeightSpace = array.getDimensionPixelSize(R.styleable.DatePickerLayout_wheelItemHeightSpace,
                getResources().getDimensionPixelOffset(R.dimen.WheelItemHeightSpace));
        boolean cyclic = array.getBoolean(R.styleable.DatePickerLayout_wheelCyclic,
                true);
        boolean showLabelInPickers = array.getBoolean(R.styleable.DatePickerLayout_wheelLabelVisible,
                true);
        int curtainColor = array.getColor(R.styleable.DatePickerLayout_wheelCurtainColor,
                Color.WHITE);
        boolean isCurtainVisible = array.getBoolean(R.styleable.DatePickerLayout_wheelCurtainVisible,
                true);
        int indicatorColor = array.getColor(R.styleable.DatePickerLayout_wheelIndicatorColor,
                Color.WHITE);

        // Recycled before the setters run, since every value needed has already been read into
        // locals.
        array.recycle();

        setTextSize(textSize);

        setTextColor(textColor);

        setCurtainEnabled(isCurtain);

        setIndicatorEnabled(indicator);

        setHalfVisibleItemCount(halfVisibleItemCount);

        setSelectedTextColor(selectedItemTextColor);

        setSelectedTextSize(selectedItemTextSize);

        setItemWidthSpace(itemWidthSpace);

        setItemHeightSpace(itemHeightSpace);

        // Wheels start cyclic unless the attribute says otherwise; a later setMinDate or
        // setMaxDate switches this off again.
        setCyclic(cyclic);

        setLabelVisible(showLabelInPickers);

        setCurtainColor(curtainColor);

        setCurtainVisible(isCurtainVisible);

        setIndicatorColor(indicatorColor);

    }


    /**
     * Looks up the three wheels by id in the inflated layout and registers this view as their
     * listener. The year wheel is made GONE, so by default only month and day are shown, yet
     * getYear still reads its selection.
     */
    private void initViews() {
        yearPicker = findViewById(R.id.yearPicker_layout_date);
        yearPicker.setOnValueChangedListener(this);
        yearPicker.setVisibility(GONE);
        monthPicker = findViewById(R.id.monthPicker_layout_date);
        monthPicker.setOnValueChangedListener(this);
        dayPicker = findViewById(R.id.dayPicker_layout_date);
        dayPicker.setOnValueChangedListener(this);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // These fields are null while the superclass constructor runs, so background calls made
        // that early reach only this view.
        if (yearPicker != null && monthPicker != null && dayPicker != null) {
            yearPicker.setBackgroundColor(color);
            monthPicker.setBackgroundColor(color);
            dayPicker.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundResource(int resId) {
        super.setBackgroundResource(resId);
        if (yearPicker != null && monthPicker != null && dayPicker != null) {
            yearPicker.setBackgroundResource(resId);
            monthPicker.setBackgroundResource(resId);
            dayPicker.setBackgroundResource(resId);
        }
    }

    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        super.setBackgroundDrawable(drawable);
        if (yearPicker != null && monthPicker != null && dayPicker != null) {
            yearPicker.setBackgroundDrawable(drawable);
            monthPicker.setBackgroundDrawable(drawable);
            dayPicker.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Reads all three selections at call time, so callers must refresh dependent wheels before
     * calling it.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onDateChanged(getYear(), getMonth(), getDay());
        }
    }

    @Override
    public void onMonthChanged(int newMonth) {
        // The day wheel receives the current year together with the new month before the listener
        // runs, so the reported day comes from the refreshed wheel.
        dayPicker.setMonth(getYear(), newMonth);
        notifyListener();
    }

    @Override
    public void onDayChanged(int newDay) {
        notifyListener();
    }

    @Override
    public void onYearChanged(int newYear) {
        // The month wheel is refreshed first, because the day wheel is then fed the month
        // selection read after that refresh.
        monthPicker.setYear(newYear);
        dayPicker.setMonth(newYear, getMonth());
        notifyListener();
    }

    public interface OnDateChangedListener {
        void onDateChanged(int year, int month, int day);
    }

    /**
     * Animates by default.
     */
    public void setDate(int year, int month, int day) {
        setDate(year, month, day, true);
    }

    /**
     * Sets year, then month, then day, the same dependency order the change callbacks use.
     */
    public void setDate(int year, int month, int day, boolean animated) {
        yearPicker.setSelectedYear(year, animated);
        monthPicker.setSelectedMonth(month, animated);
        dayPicker.setSelectedDay(day, animated);
    }

    /**
     * The bound is in epoch milliseconds. Only its year, taken in the default time zone, limits
     * the year wheel, while the month and day wheels receive the full value.
     */
    public void setMaxDate(long date) {
        // Setting a bound always turns cycling off on all three pickers, so no wheel wraps past it.
        setCyclic(false);
        maxDate = date;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        yearPicker.setEndYear(calendar.get(Calendar.YEAR));
        monthPicker.setMaxDate(date);
        dayPicker.setMaxDate(date);
        // 重置月和日的数据源
        monthPicker.setYear(yearPicker.getSelectedYear());
        dayPicker.setMonth(yearPicker.getSelectedYear(), monthPicker.getSelectedMonth());
    }

    /**
     * Mirrors setMaxDate for the lower bound: cycling is turned off, the start year comes from the
     * bound, and the full value goes to the month and day wheels, which are then rebuilt from the
     * current selection.
     */
    public void setMinDate(long time) {
        setCyclic(false);
        minDate = time;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        yearPicker.setStartYear(calendar.get(Calendar.YEAR));
        monthPicker.setMinDate(time);
        dayPicker.setMinDate(time);
        // 重置月和日的数据源
        monthPicker.setYear(yearPicker.getSelectedYear());
        dayPicker.setMonth(yearPicker.getSelectedYear(), monthPicker.getSelectedMonth());
    }

    public String getDateString() {
        // Uses the default locale's default-style date format.
        return formatDate(SimpleDateFormat.getDateInstance());
    }

    /**
     * Builds a Calendar from the three selections and formats it. The wheel month is treated as
     * one-based, so 1 is subtracted for Calendar's zero-based field: a selected month of 3 becomes
     * index 2, which is March. Only year, month and day are set, so the time of day stays at the
     * moment of the call.
     */
    public String formatDate(@NonNull DateFormat dateFormat) {
        int year = getYear();
        int month = getMonth();
        int day = getDay();
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day);
        return dateFormat.format(calendar.getTime());
    }

    /**
     * Values come straight from the wheels, so the hidden year wheel still contributes its
     * selection.
     */
    public int getYear() {
        return yearPicker.getSelectedYear();
    }


    public int getMonth() {
        return monthPicker.getSelectedMonth();

    }

    public int getDay() {
        return dayPicker.getSelectedDay();

    }

    /**
     * Returns the live wheel, for settings not forwarded by this class.
     */
    public YearPicker getYearPicker() {
        return yearPicker;
    }

    public MonthPicker getMonthPicker() {
        return monthPicker;
    }

    public DayPicker getDayPicker() {
        return dayPicker;
    }

    /**
     * This and the styling setters below forward one value to all three wheels; each wheel decides
     * how to apply it.
     */
    public void setTextColor(@ColorInt int textColor) {
        dayPicker.setTextColor(textColor);
        monthPicker.setTextColor(textColor);
        yearPicker.setTextColor(textColor);
    }

    public void setTextSize(int textSize) {
        dayPicker.setTextSize(textSize);
        monthPicker.setTextSize(textSize);
        yearPicker.setTextSize(textSize);
    }

    public void setSelectedTextColor(@ColorInt int selectedItemTextColor) {
        dayPicker.setSelectedTextColor(selectedItemTextColor);
        monthPicker.setSelectedTextColor(selectedItemTextColor);
        yearPicker.setSelectedTextColor(selectedItemTextColor);
    }

    public void setSelectedTextSize(int selectedItemTextSize) {
        dayPicker.setSelectedTextSize(selectedItemTextSize);
        monthPicker.setSelectedTextSize(selectedItemTextSize);
        yearPicker.setSelectedTextSize(selectedItemTextSize);
    }

    public void setHalfVisibleItemCount(int count) {
        dayPicker.setHalfVisibleItemCount(count);
        monthPicker.setHalfVisibleItemCount(count);
        yearPicker.setHalfVisibleItemCount(count);
    }

    public void setItemWidthSpace(int width) {
        dayPicker.setItemWidthSpace(width);
        monthPicker.setItemWidthSpace(width);
        yearPicker.setItemWidthSpace(width);
    }

    public void setItemHeightSpace(int height) {
        dayPicker.setItemHeightSpace(height);
        monthPicker.setItemHeightSpace(height);
        yearPicker.setItemHeightSpace(height);
    }


    /**
     * setMinDate and setMaxDate call this with false; calling it with true afterwards turns
     * wrapping back on for the bounded wheels.
     */
    public void setCyclic(boolean cyclic) {
        dayPicker.setCyclic(cyclic);
        monthPicker.setCyclic(cyclic);
        yearPicker.setCyclic(cyclic);
    }

    public void setIndicatorEnabled(boolean enabled) {
        dayPicker.setIndicatorEnabled(enabled);
        monthPicker.setIndicatorEnabled(enabled);
        yearPicker.setIndicatorEnabled(enabled);
    }

    public void setCurtainEnabled(boolean enabled) {
        dayPicker.setCurtainEnabled(enabled);
        monthPicker.setCurtainEnabled(enabled);
        yearPicker.setCurtainEnabled(enabled);
    }

    public void setLabelVisible(boolean labelVisible) {
        dayPicker.setLabelVisible(labelVisible);
        monthPicker.setLabelVisible(labelVisible);
        yearPicker.setLabelVisible(labelVisible);
    }

    public void setCurtainColor(@ColorInt int curtainColor) {
        dayPicker.setCurtainColor(curtainColor);
        monthPicker.setCurtainColor(curtainColor);
        yearPicker.setCurtainColor(curtainColor);
    }

    public void setCurtainVisible(boolean curtainVisible) {
        dayPicker.setCurtainVisible(curtainVisible);
        monthPicker.setCurtainVisible(curtainVisible);
        yearPicker.setCurtainVisible(curtainVisible);
    }

    public void setIndicatorColor(@ColorInt int indicatorColor) {
        dayPicker.setIndicatorColor(indicatorColor);
        monthPicker.setIndicatorColor(indicatorColor);
        yearPicker.setIndicatorColor(indicatorColor);
    }

    /**
     * Each wheel gets its own label text.
     */
    public void setLabels(String yearText, String monthText, String dayText) {
        yearPicker.setLabel(yearText);
        monthPicker.setLabel(monthText);
        dayPicker.setLabel(dayText);
    }

    public void setLabelColor(@ColorInt int textColor) {
        yearPicker.setLabelColor(textColor);
        monthPicker.setLabelColor(textColor);
        dayPicker.setLabelColor(textColor);
    }

    public void setLabelTextSize(int textSize) {
        yearPicker.setLabelTextSize(textSize);
        monthPicker.setLabelTextSize(textSize);
        dayPicker.setLabelTextSize(textSize);
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setOnDateChangedListener(OnDateChangedListener listener) {
        this.listener = listener;
    }
}
