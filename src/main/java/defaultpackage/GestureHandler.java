/*
 * Reads one touch stream per gesture, from a down to the matching up or cancel, and reports it
 * through GestureCallback. A down resets everything, starts a long-press timer and keeps a copy of
 * itself. Moves either drag one finger once it passes touchSlop or, with two fingers down, measure
 * span and angle. The up decides between a tap, a fling or nothing, and end always reports
 * onRelease and onGestureReset. Only the booleans returned by onDoubleTap, onFlingStart and
 * onFlingCheck change what happens; the others are ignored.
 */
package defaultpackage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into taps, double taps, long presses, drags, flings, and two-finger scale and
 * rotation, told to a GestureCallback. Drag deltas are the movement since the last event.
 */
public class GestureHandler {

    /**
     * Half of Long.MIN_VALUE, so eventTime - lastTapTime cannot overflow: the difference stays
     * huge and positive and never passes as a quick second tap.
     */
    private static final long NO_TAP = Long.MIN_VALUE / 2;

    public interface GestureCallback {

        boolean onSingleTap(float x, float y);

        boolean onDoubleTap(float x, float y);

        void onLongPress(float x, float y);

        boolean onScrollStart(float startX, float startY);

        boolean onScroll(MotionEvent first, MotionEvent current, float dx, float dy);

        boolean onDrag(float x, float y, float dx, float dy, float velocityX, float velocityY);

        boolean onScale(float focusX, float focusY, float scaleFactor);

        boolean onRotate(float degrees);

        void onScaleEnd();

        boolean onFlingStart();

        boolean onFlingCheck(float x, float y);

        void onFling(float velocityX, float velocityY);

        void onRelease(float x, float y);

        void onGestureReset();
    }

    private final GestureCallback callback;

    private final int touchSlop;

    private final int doubleTapSlop;

    private final int minFlingVelocity;

    /**
     * Uses the main looper, so onLongPress is called on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            // A long press rules out a tap at release, though a later move can still start a drag.
            tapPossible = false;
            callback.onLongPress(lastX, lastY);
        }
    };

    private VelocityTracker velocityTracker;

    /**
     * A copy made by obtain that this class owns, used for slop checks and onScroll, and recycled
     * in reset.
     */
    private MotionEvent firstDown;

    /**
     * Events that arrive without a down here are refused with false.
     */
    private boolean pressed;

    private boolean tapPossible;

    private boolean dragging;

    /**
     * True from a second pointer's press to the gesture's end: one finger left after a scale drags
     * nothing.
     */
    private boolean multiTouch;

    private boolean scaling;

    private float lastX;

    private float lastY;

    /**
     * The span between the two fingers at the last move. 0 makes the next move only take a
     * baseline.
     */
    private float lastSpan;

    private float lastAngle;

    /**
     * When the last tap that can begin a double tap was, or long before any event.
     */
    private long lastTapTime = NO_TAP;

    private float lastTapX;

    private float lastTapY;

    public GestureHandler(Context context, GestureCallback callback) {
        this.callback = callback;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        doubleTapSlop = configuration.getScaledDoubleTapSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new down drops whatever the last gesture left, even when its up never came.
            reset();
            pressed = true;
            tapPossible = true;
            lastX = event.getX();
            lastY = event.getY();
            firstDown = MotionEvent.obtain(event);
            velocityTracker = VelocityTracker.obtain();
            handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        }
        if (!pressed) {
            return false;
        }
        velocityTracker.addMovement(event);
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // A second finger arriving or a finger lifting ends any tap or long press and
                // latches multiTouch for the rest of the gesture.
                handler.removeCallbacks(longPress);
                tapPossible = false;
                multiTouch = true;
                boolean wasScaling = scaling;
                // Each pointer change starts the measures anew from the pointers that stay down.
                scaling = event.getPointerCount() - (action == MotionEvent.ACTION_POINTER_UP ? 1 : 0) >= 2;
                if (wasScaling && !scaling) {
                    callback.onScaleEnd();
                }
                // Pointer indices may shift, so the next move takes a fresh baseline instead of
                // comparing different fingers.
                lastSpan = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (scaling) {
                    scaleAndRotate(event);
                } else if (!multiTouch) {
                    drag(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPress);
                if (tapPossible) {
                    tap(event);
                } else if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    // onFlingCheck is asked only after onFlingStart agrees, and onFling runs only
                    // when both return true.
                    if (Math.hypot(vx, vy) > minFlingVelocity && callback.onFlingStart()
                            && callback.onFlingCheck(event.getX(), event.getY())) {
                        callback.onFling(vx, vy);
                    }
                }
                end(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel reports release and reset but never a tap or a fling.
                end(event);
                break;
        }
        return true;
    }

    private void drag(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (!dragging) {
            // lastX and lastY still hold the down point here, so the first drag step includes the
            // whole slop. A down at (100, 100) with slop 10 and a move to (100, 115) reports dy
            // 15.
            if (Math.hypot(x - firstDown.getX(), y - firstDown.getY()) <= touchSlop) {
                return;
            }
            dragging = true;
            tapPossible = false;
            handler.removeCallbacks(longPress);
            // Scrolling is reported from the down point, not from where the slop was passed.
            callback.onScrollStart(firstDown.getX(), firstDown.getY());
        }
        velocityTracker.computeCurrentVelocity(1000);
        callback.onScroll(firstDown, event, x - lastX, y - lastY);
        // Both callbacks get the same step, the movement since the previous move, with velocities
        // in pixels per second.
        callback.onDrag(x, y, x - lastX, y - lastY, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
        lastX = x;
        lastY = y;
    }

    private void scaleAndRotate(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        float span = (float) Math.hypot(dx, dy);
        float angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (lastSpan > 0) {
            // The factor is relative to the last move, taken about the fingers' midpoint: a span
            // going from 100 to 110 reports 1.1.
            callback.onScale((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2, span / lastSpan);
            float turn = angle - lastAngle;
            // Wraps the step across the -180/180 seam: from 170 to -170 the raw step is -340,
            // which is reported as 20.
            callback.onRotate(turn > 180 ? turn - 360 : turn < -180 ? turn + 360 : turn);
        }
        // Fingers at one point give a span of 0, which is never kept, so the next division has a
        // nonzero divisor.
        if (span > 0) {
            lastSpan = span;
            lastAngle = angle;
        }
    }

    private void tap(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        boolean second = event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()
                && Math.hypot(x - lastTapX, y - lastTapY) <= doubleTapSlop;
        if (second && callback.onDoubleTap(x, y)) {
            // An accepted double tap clears the record, so a third tap starts afresh instead of
            // pairing again.
            lastTapTime = NO_TAP;
            return;
        }
        // A declined double tap falls through, counts as a single tap and becomes the new first
        // tap.
        callback.onSingleTap(x, y);
        lastTapTime = event.getEventTime();
        lastTapX = x;
        lastTapY = y;
    }

    private void end(MotionEvent event) {
        callback.onRelease(event.getX(), event.getY());
        // onRelease comes before the state is dropped, and onGestureReset after it.
        reset();
        callback.onGestureReset();
    }

    private void reset() {
        handler.removeCallbacks(longPress);
        // Clears every gesture flag and frees the tracker and the down copy; the last tap's time
        // and place survive for double taps.
        pressed = tapPossible = dragging = multiTouch = scaling = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        if (firstDown != null) {
            firstDown.recycle();
            firstDown = null;
        }
    }
}
