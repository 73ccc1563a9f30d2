/*
 * Keeps a scroll offset in pixels that maps to one number of min..max, and ties drawing, touch and
 * animation to it. While a finger drags, touch moves offset directly; on release it hands the
 * scroller a fling or a snap. The animation runnable copies the scroller's position into offset
 * each frame, and when the scroll stops, settle turns offset into the selection. setRange and the
 * size setters go through update, which remeasures and jumps offset to the selection, while
 * setValue jumps or scrolls there itself. Subclasses supply onValueChanged, which runs only when
 * the selected number really changes.
 */
package com.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.milavia.photo.R;

/**
 * A vertical wheel over the whole numbers min..max. It draws the selected number in the middle with
 * halfVisibleItemCount numbers above and below, and a finger drags and flings it; when it comes to
 * rest on a number, that number becomes the selection and the picker is told.
 */
public abstract class WheelPicker extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Produces the positions of flings and of animated scrolls; the animation runnable reads it
     * frame by frame.
     */
    private final Scroller scroller;

    private final int touchSlop, minFlingVelocity, maxFlingVelocity, lineWidth;

    /**
     * Obtained on the first event of a touch and recycled on up or cancel, so it exists only
     * during a touch.
     */
    private VelocityTracker velocityTracker;

    /**
     * The finger's y that offset last matched. It trails the finger by less than a pixel, so
     * rounding never drifts.
     */
    private float lastY;

    /**
     * Set once the finger has moved past touchSlop in this touch. Before that, moves scroll
     * nothing and a release only snaps.
     */
    private boolean dragging;

    private int min, max, selected;

    // Scroll position in pixels: the number min + offset / itemHeight sits in the middle. A cyclic
    // wheel lets it run past both ends; it is brought back within them when the wheel settles.
    private int offset;

    /**
     * itemHeight is one row's pitch, textWidth the widest number, and labelWidth the label's
     * width, 0 when the label is hidden or null. update sets all three.
     */
    private int itemHeight, textWidth, labelWidth;

    private int textColor = Color.GRAY, selectedTextColor = Color.BLACK, labelColor = Color.BLACK;

    private int curtainColor = Color.WHITE, indicatorColor = Color.WHITE;

    private int textSize, selectedTextSize, itemWidthSpace, itemHeightSpace, halfVisibleItemCount = 2;

    private boolean cyclic = true, curtainEnabled = true, curtainVisible = true, labelVisible = true;

    private boolean indicatorEnabled;

    private String label;

    // The label's text size; 0 draws it at the items' text size.
    private int labelTextSize;

    // Advances the scroller one frame at a time and settles the wheel when it stops.
    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            // If either test fails, the animation ends: the position takes the scroller's final y,
            // and settle picks the selection.
            if (scroller.computeScrollOffset() && !scroller.isFinished()) {
                offset = scroller.getCurrY();
                // Reposts itself for the next frame; stop removes it.
                postOnAnimation(this);
            } else {
                offset = scroller.getFinalY();
                settle();
            }
            invalidate();
        }
    };

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The constructor only measures settings. itemHeight stays 0 until update runs, which
        // every subclass here triggers through setRange in its constructor.
        Resources resources = getResources();
        textSize = resources.getDimensionPixelSize(R.dimen.WheelItemTextSize);
        selectedTextSize = resources.getDimensionPixelSize(R.dimen.WheelSelectedItemTextSize);
        itemWidthSpace = resources.getDimensionPixelOffset(R.dimen.WheelItemWidthSpace);
        itemHeightSpace = resources.getDimensionPixelOffset(R.dimen.WheelItemHeightSpace);
        // Thickness of the indicator lines, about one density-independent pixel. Density 2.625
        // gives 3 px, and it never falls below 1.
        lineWidth = Math.max(1, Math.round(resources.getDisplayMetrics().density));
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new Scroller(context);
        // With CENTER alignment, the x passed to drawText is the text's middle, which onDraw and
        // the label placement rely on.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Tells the picker's listener that the selection changed to value. */
    protected abstract void onValueChanged(int value);

    /**
     * Makes the numbers min..max. A selection outside them moves to the nearer end without telling
     * the listener. An empty range, met while DatePickerLayout updates its pickers one by one, keeps
     * the selection for the next range.
     */
    protected void setRange(int min, int max) {
        this.min = min;
        this.max = max;
        if (min <= max) {
            selected = Math.max(min, Math.min(max, selected));
        }
        // update also stops any scroll in progress and moves offset to the clamped selection.
        update();
    }

    protected int getValue() {
        return selected;
    }

    /**
     * Selects value, or the nearer end when it is outside min..max, and tells the listener if the
     * selection changed. animated scrolls the wheel there; otherwise it jumps.
     */
    protected void setValue(int value, boolean animated) {
        // Clamps first: on a 1..31 range, 0 selects 1 and 40 selects 31.
        value = Math.max(min, Math.min(max, value));
        // Cancels a fling or an earlier scroll so it cannot settle afterwards on another number.
        stop();
        int target = (value - min) * itemHeight;
        if (animated) {
            if (cyclic) {
                // The nearest of the positions showing value, so the wheel takes the short way.
                int period = (max - min + 1) * itemHeight;
                // Shifts the target by whole turns to the one nearest offset. With rows of 50 over
                // 1..12 the period is 600; from offset 550 (number 12) to number 1, the target 0
                // becomes 600, one row forward instead of eleven back.
                target += Math.round((float) (offset - target) / period) * period;
            }
            // Uses the scroller's default duration. At the end the runnable settles, and select
            // sees no change, so the listener stays silent.
            scroller.startScroll(0, offset, 0, target - offset);
            postOnAnimation(animation);
        } else {
            offset = target;
            invalidate();
        }
        // The selection and listener change now, before any animation finishes.
        select(value);
    }

    private void select(int value) {
        int old = selected;
        selected = value;
        // Only a real change reaches the subclass, so settling on the number already chosen is
        // silent.
        if (value != old) {
            onValueChanged(value);
        }
    }

    /** Selects the number nearest the middle and puts it exactly there. */
    private void settle() {
        // Rounds to the nearest row, then folds it into the range. A cyclic wheel at offset 600
        // with rows of 50 over 1..12 gives index 12; floorMod turns it into 0, so offset becomes 0
        // and the number 1. A straight wheel clamps instead.
        int index = Math.round((float) offset / itemHeight);
        index = cyclic ? Math.floorMod(index, max - min + 1) : Math.max(0, Math.min(max - min, index));
        offset = index * itemHeight;
        select(min + index);
    }

    private void stop() {
        // Both steps are needed: forceFinished alone would leave a queued frame that settles on
        // the old scroll's end.
        scroller.forceFinished(true);
        removeCallbacks(animation);
    }

    /** Measures the numbers and label again and puts the selection in the middle. */
    private void update() {
        stop();
        // Rows are as tall as the larger of the two sizes, so the selected number, drawn bigger,
        // fits its row.
        paint.setTextSize(Math.max(textSize, selectedTextSize));
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // ascent is negative, so descent - ascent is the full text height. Ascent -38 and descent
        // 10 with 12 of spacing give rows of 60.
        itemHeight = metrics.descent - metrics.ascent + itemHeightSpace;
        textWidth = 0;
        // Measures every number in the range, since digit widths differ. On an empty range the
        // loop does not run and textWidth stays 0.
        for (int value = min; value <= max; value++) {
            textWidth = Math.max(textWidth, (int) Math.ceil(paint.measureText(String.valueOf(value))));
        }
        // The label is measured at the size onDraw will draw it.
        paint.setTextSize(labelTextSize > 0 ? labelTextSize : textSize);
        labelWidth = labelVisible && label != null ? (int) Math.ceil(paint.measureText(label)) : 0;
        // Any drag or scroll is dropped and the wheel jumps to the selection, which also brings a
        // cyclic offset that ran past the ends back into range.
        offset = (selected - min) * itemHeight;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for room for the widest number, the label and the spacing, and for 2 *
        // halfVisibleItemCount + 1 rows. With 2 and rows of 60 that is 300 px. resolveSize lets
        // the parent's spec limit both.
        setMeasuredDimension(resolveSize(textWidth + labelWidth + itemWidthSpace, widthMeasureSpec),
                resolveSize((2 * halfVisibleItemCount + 1) * itemHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // top is the upper edge of the middle row, which the curtain and the indicator lines
        // frame.
        int width = getWidth(), middle = getHeight() / 2, top = middle - itemHeight / 2;
        // Numbers are centred in the width left over after the label's share.
        float x = (width - labelWidth) / 2f;
        if (curtainEnabled && curtainVisible) {
            paint.setColor(curtainColor);
            canvas.drawRect(0, top, width, top + itemHeight, paint);
        }
        // first is the row at or above the middle, and shift how far the wheel has moved past it,
        // from 0 to itemHeight - 1. floorDiv keeps this right for a cyclic offset below 0: offset
        // -10 with rows of 60 gives first -1 and shift 50.
        int first = Math.floorDiv(offset, itemHeight), shift = offset - first * itemHeight;
        // The row nearest the middle is drawn as the selected one.
        int centre = 2 * shift < itemHeight ? 0 : 1;
        // Draws one extra row past each side, so rows entering or leaving at the edges show while
        // the wheel moves.
        for (int row = -halfVisibleItemCount - 1; row <= halfVisibleItemCount + 1; row++) {
            int index = first + row;
            if (cyclic) {
                // A cyclic wheel repeats the range, so any row maps into 0..max - min.
                index = Math.floorMod(index, max - min + 1);
            } else if (index < 0 || index > max - min) {
                continue;
            }
            String text = String.valueOf(min + index);
            paint.setTextSize(row == centre ? selectedTextSize : textSize);
            paint.setColor(row == centre ? selectedTextColor : textColor);
            // Row r sits r rows from the middle, moved up by shift.
            drawText(canvas, text, x, middle + row * itemHeight - shift);
            if (row == centre && labelWidth > 0) {
                // The number is centred at x, so its right edge is x plus half its width. The
                // label's centre sits half the label's width beyond that.
                float labelX = x + (paint.measureText(text) + labelWidth) / 2;
                paint.setTextSize(labelTextSize > 0 ? labelTextSize : textSize);
                paint.setColor(labelColor);
                // The label stays at the middle while the numbers scroll past it.
                drawText(canvas, label, labelX, middle);
            }
        }
        if (indicatorEnabled) {
            paint.setColor(indicatorColor);
            // Two lines of lineWidth mark the middle row's top and bottom edges.
            canvas.drawRect(0, top, width, top + lineWidth, paint);
            canvas.drawRect(0, top + itemHeight - lineWidth, width, top + itemHeight, paint);
        }
    }

    /** Draws text centred on (x, y) in the paint's current size and colour. */
    private void drawText(Canvas canvas, String text, float x, float y) {
        // ascent is negative, so this baseline puts the text's vertical middle at y. Ascent -38
        // and descent 10 place the baseline 14 below y.
        canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch on a moving wheel stops it where it is. Without a drag, the release then
                // snaps to the nearest number.
                stop();
                dragging = false;
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Latches: once the finger is past touchSlop from the press, the rest of the touch
                // drags. lastY stays at the press until then, so the first drag step includes the
                // slop.
                dragging |= Math.abs(event.getY() - lastY) > touchSlop;
                if (dragging) {
                    // Moving the finger up makes distance positive and offset larger, bringing
                    // higher numbers to the middle. Only the rounded part is taken from lastY, so
                    // fractions add up over later moves.
                    int distance = Math.round(lastY - event.getY());
                    lastY -= distance;
                    offset += distance;
                    if (!cyclic) {
                        // A straight wheel stops at min (offset 0) and at max.
                        offset = Math.max(0, Math.min((max - min) * itemHeight, offset));
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                // Negated because offset grows as the finger moves up, where the tracker's y
                // velocity is negative.
                int velocity = -Math.round(velocityTracker.getYVelocity());
                velocityTracker.recycle();
                velocityTracker = null;
                // A tap or a slow release only snaps to a number. A fast drag flings, and a cyclic
                // wheel flings without limits.
                if (dragging && Math.abs(velocity) > minFlingVelocity) {
                    scroller.fling(0, offset, 0, velocity, 0, 0, cyclic ? Integer.MIN_VALUE : 0,
                            cyclic ? Integer.MAX_VALUE : (max - min) * itemHeight);
                    // The fling ends on a number.
                    scroller.setFinalY(nearestItem(scroller.getFinalY()));
                } else {
                    scroller.startScroll(0, offset, 0, nearestItem(offset) - offset);
                }
                // Both paths end in the runnable, which settles and selects. Cancel takes the same
                // path as up, so an interrupted drag still comes to rest on a number.
                postOnAnimation(animation);
                break;
        }
        // Claims every event, so the wheel receives the whole touch from its down onwards.
        return true;
    }

    private int nearestItem(int position) {
        // With rows of 60, 130 rounds to 2 rows, which is 120.
        return Math.round((float) position / itemHeight) * itemHeight;
    }

    public void setTextColor(@ColorInt int textColor) {
        // Colours only need a redraw. The setters that change sizes, the label or cyclic go
        // through update, which remeasures and resets the scroll to the selection.
        this.textColor = textColor;
        invalidate();
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        update();
    }

    public void setSelectedTextColor(@ColorInt int selectedTextColor) {
        this.selectedTextColor = selectedTextColor;
        invalidate();
    }

    public void setSelectedTextSize(int selectedTextSize) {
        this.selectedTextSize = selectedTextSize;
        update();
    }

    public void setHalfVisibleItemCount(int halfVisibleItemCount) {
        this.halfVisibleItemCount = halfVisibleItemCount;
        update();
    }

    public void setItemWidthSpace(int itemWidthSpace) {
        this.itemWidthSpace = itemWidthSpace;
        update();
    }

    public void setItemHeightSpace(int itemHeightSpace) {
        this.itemHeightSpace = itemHeightSpace;
        update();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        // update brings the offset back to the selection, which matters when a cyclic offset had
        // run past the ends.
        update();
    }

    public void setIndicatorEnabled(boolean indicatorEnabled) {
        this.indicatorEnabled = indicatorEnabled;
        invalidate();
    }

    public void setIndicatorColor(@ColorInt int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    public void setCurtainEnabled(boolean curtainEnabled) {
        this.curtainEnabled = curtainEnabled;
        invalidate();
    }

    public void setCurtainVisible(boolean curtainVisible) {
        this.curtainVisible = curtainVisible;
        invalidate();
    }

    public void setCurtainColor(@ColorInt int curtainColor) {
        this.curtainColor = curtainColor;
        invalidate();
    }

    public void setLabelVisible(boolean labelVisible) {
        this.labelVisible = labelVisible;
        update();
    }

    public void setLabel(String label) {
        this.label = label;
        update();
    }

    public void setLabelTextSize(int labelTextSize) {
        this.labelTextSize = labelTextSize;
        update();
    }

    public void setLabelColor(@ColorInt int labelColor) {
        this.labelColor = labelColor;
        invalidate();
    }
}
