/*
 * Robolectric tests for the date picker in ControlsActivity. They check the picker's date, the
 * listener calls it records, and pixels of the month wheel drawn into bitmaps. The wheel shows
 * three rows of height item with the selected row in the middle, so pixel checks address the top,
 * middle and bottom bands as multiples of item. Gestures are replayed as single-pointer
 * MotionEvents while the main looper's clock is advanced by hand, so settling and fling animations
 * run only when a test idles it.
 */
package defaultpackage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.components.MonthPicker;
import com.milavia.photo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DatePickerLayoutTest {

    // From activity_controls.xml.
    private static final int CURTAIN = Color.parseColor("#FFE3F2FD");
    private static final int INDICATOR = Color.parseColor("#FF1E88E5");
    private static final int SELECTED = Color.parseColor("#FF0D47A1");
    private static final int TEXT = Color.parseColor("#FF757575");

    private DatePickerLayout picker;

    private MonthPicker month;

    // One item's height: the layout shows one item above and one below the selected one.
    private int item;

    /**
     * One [year, month, day] entry per listener call, with months counted from 1.
     */
    private final List<List<Integer>> told = new ArrayList<>();

    @Before
    public void setUp() {
        ControlsActivity activity = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        picker = activity.findViewById(R.id.date_picker);
        picker.setOnDateChangedListener((year, month, day) -> told.add(List.of(year, month, day)));
        month = picker.getMonthPicker();
        item = month.getHeight() / 3;
    }

    @Test
    public void controlsShowThePickerOnTodayStyledByItsXmlAttributes() {
        Calendar today = Calendar.getInstance();
        // The picker's months start at 1 and Calendar's at 0, hence the + 1.
        assertEquals(List.of(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1,
                today.get(Calendar.DAY_OF_MONTH)), date());
        assertTrue(picker.getBottom() <= ((View) picker.getParent()).getHeight());
        assertEquals(View.GONE, picker.getYearPicker().getVisibility());

        Bitmap drawn = Draw.of(month);
        // Probing at x = 2 stays left of the item text; 0 is a fully transparent pixel, so the top
        // band has no curtain.
        assertEquals(0, drawn.getPixel(2, item / 2));
        assertEquals(CURTAIN, drawn.getPixel(2, item * 3 / 2));
        // The indicator lines sit on the middle band's first and last rows.
        assertEquals(INDICATOR, drawn.getPixel(2, item));
        assertEquals(INDICATOR, drawn.getPixel(2, 2 * item - 1));
        assertTrue(count(drawn, SELECTED, item, 2 * item) > 0);
        assertTrue(count(drawn, TEXT, 0, item) > 0);
        assertTrue(count(drawn, TEXT, 2 * item, 3 * item) > 0);
    }

    @Test
    public void drawsTheSelectedItemItsLabelAndWrapsOnlyWhenCyclic() {
        // Only the month wheel gets a label.
        picker.setLabels("", "M", "");
        picker.setLabelColor(Color.RED);
        shadowOf(getMainLooper()).idle();
        month.setSelectedMonth(11, false);
        Bitmap november = Draw.of(month);
        month.setSelectedMonth(1, false);
        Bitmap cyclic = Draw.of(month);
        // December, drawn below November, wraps in above January.
        int width = month.getWidth();
        assertTrue(Bitmap.createBitmap(november, 0, 2 * item, width, item)
                .sameAs(Bitmap.createBitmap(cyclic, 0, 0, width, item)));
        // Above January the wrapped item is drawn in the plain text color; the selected color
        // appears only in the middle band.
        assertTrue(count(cyclic, TEXT, 0, item) > 0);
        assertEquals(0, count(cyclic, SELECTED, 0, item) + count(cyclic, TEXT, item, 2 * item));
        // The label sits beside the selected item only.
        assertTrue(count(cyclic, Color.RED, item, 2 * item) > 0);
        assertEquals(0, count(cyclic, Color.RED, 0, item) + count(cyclic, Color.RED, 2 * item, 3 * item));
        // A larger label leaves the items' size alone.
        picker.setLabelTextSize(month.getHeight() / 4);
        shadowOf(getMainLooper()).idle();
        // The wheel stays three items high, while the larger label draws more red pixels.
        assertEquals(3 * item, month.getHeight());
        assertTrue(count(Draw.of(month), Color.RED, item, 2 * item) > count(cyclic, Color.RED, item, 2 * item));

        picker.setCyclic(false);
        picker.setLabelVisible(false);
        picker.setCurtainVisible(false);
        shadowOf(getMainLooper()).idle();
        Bitmap plain = Draw.of(month);
        // Without cycling, nothing shows above January, while February still shows below it.
        assertEquals(0, count(plain, TEXT, 0, item));
        assertTrue(count(plain, TEXT, 2 * item, 3 * item) > 0);
        assertEquals(0, count(plain, Color.RED, 0, 3 * item));
        // With the curtain hidden, the middle band's left edge is transparent too.
        assertEquals(0, plain.getPixel(2, item * 3 / 2));
    }

    @Test
    public void aDragAndAFlingSettleOnAnItemAndTellTheListener() {
        picker.setDate(2025, 5, 10, false);
        told.clear();
        // Slowly up by two items and a third: the wheel settles back onto July.
        swipe(item * 3, item * 3 - 2 * item - item / 3, 200, false);
        // Right after the lift the month is unchanged; idling runs the settle, and 2 1/3 items
        // round to 2, moving May to July.
        assertEquals(5, picker.getMonth());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(7, picker.getMonth());
        // The listener hears only the final month, and only once.
        assertEquals(List.of(List.of(2025, 7, 10)), told);

        // A quick flick runs on after the finger leaves, frame by frame, then settles.
        swipe(item * 2, item, 20, true);
        Bitmap released = Draw.of(month);
        // One looper task moves the wheel by one frame.
        shadowOf(getMainLooper()).runOneTask();
        assertFalse(released.sameAs(Draw.of(month)));
        // Mid-fling, the month still reads July.
        assertEquals(7, picker.getMonth());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        // It ran on past August, where the finger left it, and rests exactly on an item.
        int flung = picker.getMonth();
        assertTrue(flung != 7 && flung != 8);
        assertEquals(List.of(2025, flung, 10), told.get(1));
        // No intermediate months were reported while the fling ran.
        assertEquals(2, told.size());
        Bitmap settled = Draw.of(month);
        month.setSelectedMonth(flung, false);
        // The settled drawing matches a static selection, so no scroll offset is left over.
        assertTrue(settled.sameAs(Draw.of(month)));

        // Without cycling, dragging down past January stops there.
        picker.setCyclic(false);
        month.setSelectedMonth(2, false);
        // Dragging down three items from February would pass January, but the non-cyclic wheel
        // stops there.
        swipe(0, 3 * item, 200, false);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, picker.getMonth());
    }

    @Test
    public void setSelectedChangesAtOnceAndTellsOnlyChanges() {
        picker.setDate(2024, 2, 10, false);
        told.clear();
        // Passing true animates the scroll, but the value and the callback change at once.
        month.setSelectedMonth(6, true);
        assertEquals(6, picker.getMonth());
        assertEquals(List.of(List.of(2024, 6, 10)), told);
        Bitmap starting = Draw.of(month);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Bitmap scrolled = Draw.of(month);
        // Reselecting the current month or day tells the listener nothing.
        month.setSelectedMonth(6, false);
        picker.getDayPicker().setSelectedDay(10, true);
        assertEquals(1, told.size());
        // The drawing moved while idling and then rests where a static selection draws.
        assertFalse(starting.sameAs(scrolled));
        assertTrue(scrolled.sameAs(Draw.of(month)));

        // An unanimated change still calls the listener, so the flag controls only the scrolling.
        picker.getYearPicker().setSelectedYear(2025, false);
        assertEquals(List.of(2025, 6, 10), told.get(1));
    }

    @Test
    public void minAndMaxDatesBoundYearsMonthsAndDays() {
        // A selection before the min date moves onto it, untold.
        picker.setDate(2019, 1, 5, false);
        told.clear();
        // Raising the min date clamps year, month and day together, with no callback.
        picker.setMinDate(millis(2020, 3, 10));
        assertEquals(List.of(2020, 3, 10), date());
        assertEquals(List.of(), told);
        picker.setDate(2020, 1, 1, false);
        // setDate with a date before the min clamps to the min as well.
        assertEquals(List.of(2020, 3, 10), date());

        picker.setMaxDate(millis(2026, 6, 15));
        picker.setDate(2025, 12, 31, false);
        assertEquals(List.of(2025, 12, 31), date());
        told.clear();
        // June is the last month of 2026, and its days run to the 15th.
        picker.getYearPicker().setSelectedYear(2026, false);
        // A year change that forces month and day down gives one callback with the clamped values.
        assertEquals(List.of(List.of(2026, 6, 15)), told);
        picker.setDate(2030, 7, 20, false);
        assertEquals(List.of(2026, 6, 15), date());
        // Bounded wheels no longer wrap: nothing shows below June, and the indicator stays.
        Bitmap drawn = Draw.of(month);
        assertEquals(0, count(drawn, TEXT, 2 * item, 3 * item));
        assertEquals(INDICATOR, drawn.getPixel(2, item));
    }

    @Test
    public void formatsTheSelectedDateAndKeepsDaysWithinTheMonth() {
        picker.setDate(2024, 2, 29, false);
        assertEquals("2024-02-29", picker.formatDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US)));
        // getDateString uses the default locale's date format for the same day.
        assertEquals(DateFormat.getDateInstance().format(millis(2024, 2, 29)), picker.getDateString());
        // Moving from a leap year to a common year clamps day 29 to 28.
        picker.getYearPicker().setSelectedYear(2023, false);
        assertEquals("2023-02-28", picker.formatDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US)));
    }

    /**
     * Drags the month wheel from fromY to toY in ten steps over ms milliseconds and lifts: at once
     * when flinging, else after holding still long enough for the velocity tracker to see it stop.
     */
    private void swipe(int fromY, int toY, int ms, boolean fling) {
        // Touches the middle column of the wheel; y values are in the wheel's own coordinates.
        float x = month.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            // Each step advances ms / 10, so 200 ms gives 20 ms steps.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms / 10));
            float y = fromY + (toY - fromY) * step / 10f;
            month.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Holding adds twelve still moves 20 ms apart, 240 ms at toY, so the lift measures zero
        // velocity.
        for (int held = 0; !fling && held < 12; held++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            month.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, toY, 0));
        }
        month.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
    }

    private List<Integer> date() {
        return List.of(picker.getYear(), picker.getMonth(), picker.getDay());
    }

    /** Counts the mostly opaque pixels of about color in the rows top..bottom - 1. */
    private static int count(Bitmap bitmap, int color, int top, int bottom) {
        int found = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // A pixel counts if its alpha is above 160 and each channel is within 23 of color,
                // so antialiased text edges still match.
                found += Color.alpha(pixel) > 160 && Math.abs(Color.red(pixel) - Color.red(color)) < 24
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 24
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 24 ? 1 : 0;
            }
        }
        return found;
    }

    private static long millis(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the time fields, so the result is local midnight of that day.
        calendar.clear();
        // Calendar months count from 0.
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }
}
