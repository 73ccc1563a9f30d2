/*
 * Drives a GestureHandler with synthetic MotionEvents and records, in order, the name of every
 * callback it makes. The callback is a dynamic proxy, so every method of GestureCallback is
 * logged. touch() stamps each event with the current uptime, reuses the last press's time as the
 * down time, then advances the main looper so anything the handler posted with a delay can run.
 * Each test compares the recorded names for taps, a held press that then drags, and a fast lift
 * with the fling check answered both ways.
 */
package defaultpackage;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureHandlerTest {

    private final List<String> told = new ArrayList<>();

    /** What onFlingCheck answers; every other boolean callback answers true. */
    private boolean flingCheck;

    /**
     * Every callback call goes through this one lambda; for void methods the returned TRUE is
     * ignored by the proxy.
     */
    private final GestureHandler handler = new GestureHandler(RuntimeEnvironment.getApplication(),
            (GestureHandler.GestureCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{GestureHandler.GestureCallback.class}, (proxy, method, args) -> {
                        told.add(method.getName());
                        // flingCheck is read at call time, so setting it between gestures changes
                        // the answer for the next one.
                        return method.getName().equals("onFlingCheck") ? flingCheck : Boolean.TRUE;
                    }));

    private long downTime;

    private void touch(int action, float x, float y, int thenWaitMillis) {
        if (action == MotionEvent.ACTION_DOWN) {
            // Only a press sets the down time, so the following moves and lift share it as one
            // gesture; a lift sent before any press uses 0.
            downTime = SystemClock.uptimeMillis();
        }
        handler.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
        // Under Robolectric's paused looper, idleFor also advances SystemClock, so these waits are
        // the real gaps between events, such as the 1000 ms hold below.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(thenWaitMillis));
    }

    @Test
    public void tapsCountOnlyForPressesSeenAndASecondQuickTapIsADoubleTap() {
        // A lift with no press seen must produce no callbacks at all.
        touch(MotionEvent.ACTION_UP, 50, 50, 10);
        assertEquals(Arrays.asList(), told);

        touch(MotionEvent.ACTION_DOWN, 50, 50, 10);
        touch(MotionEvent.ACTION_UP, 50, 50, 10);
        // The second press comes 10 ms after the first lift and 2 px away, which must be reported
        // as a double tap.
        touch(MotionEvent.ACTION_DOWN, 52, 50, 10);
        touch(MotionEvent.ACTION_UP, 52, 50, 500);
        assertEquals(Arrays.asList("onSingleTap", "onRelease", "onGestureReset",
                "onDoubleTap", "onRelease", "onGestureReset"), told);
    }

    @Test
    public void aHeldPressIsALongPressAndThenDrags() {
        // The press is held 1000 ms before any move, so onLongPress is the first call, and the
        // moves after it must scroll and drag instead of ending as a tap.
        touch(MotionEvent.ACTION_DOWN, 50, 50, 1000);
        touch(MotionEvent.ACTION_MOVE, 52, 50, 10);
        touch(MotionEvent.ACTION_MOVE, 90, 50, 10);
        touch(MotionEvent.ACTION_MOVE, 95, 50, 10);
        touch(MotionEvent.ACTION_UP, 95, 50, 10);
        assertEquals(Arrays.asList("onLongPress", "onScrollStart", "onScroll", "onDrag", "onScroll", "onDrag"),
                told.subList(0, 6));
        assertEquals(Arrays.asList("onRelease", "onGestureReset"), told.subList(told.size() - 2, told.size()));
        assertFalse(told.contains("onSingleTap"));
    }

    @Test
    public void aFastLiftFlingsOnlyWhenTheCallbackAllows() {
        for (boolean allowed : new boolean[]{false, true}) {
            told.clear();
            flingCheck = allowed;
            touch(MotionEvent.ACTION_DOWN, 10, 50, 10);
            touch(MotionEvent.ACTION_MOVE, 100, 50, 10);
            // The finger covers 180 px in two 10 ms steps; the 500 ms wait lets any delayed work
            // finish before the log is read.
            touch(MotionEvent.ACTION_UP, 190, 50, 500);
            assertEquals(allowed, told.contains("onFling"));
            // In both runs onFlingCheck must come straight after onFlingStart, whatever it
            // answers.
            assertEquals(told.indexOf("onFlingStart") + 1, told.indexOf("onFlingCheck"));
        }
    }
}
