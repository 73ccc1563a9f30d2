/*
 * A RelativeLayout that fits a canvas rectangle of a set aspect ratio inside its own bounds and
 * fills it with one CollagePieceView child per template slot. It drives a small touch state
 * machine for tap-select, long-press drag, swap and two-finger zoom or rotate, and can render
 * everything into a snapshot bitmap. setTemplate stores the template and posts layoutPieces, which
 * needs the containerRect that onLayout supplies. onTouch handles each raw event first and then
 * forwards it to a GestureHandler, whose callbacks share touchState, selectedView and dropTarget
 * with it. bitmapList index i lines up with the i-th piece child, and swaps and replacements keep
 * the two in step.
 */
package com.milavia.photo.template.view.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.milavia.photo.template.bean.MagazineBean;

import defaultpackage.MathUtils;
import defaultpackage.TemplateManager;
import defaultpackage.LayoutProvider;
import defaultpackage.GestureHandler;
import defaultpackage.SizeCalculator;
import defaultpackage.ViewBounds;
import defaultpackage.TemplateUtils;
import defaultpackage.SlotTag;
import defaultpackage.CollageListener;
import defaultpackage.CollagePieceView;
import defaultpackage.BackgroundView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as its own touch listener in init and receives gesture callbacks from the
 * GestureHandler built there, so both paths change the same selection fields.
 */
public class MagazineCollageRelativeLayout extends RelativeLayout implements View.OnTouchListener, GestureHandler.GestureCallback {
    /**
     * Upper bound on bitmapCache entries; once a put brings the map to five entries, the eldest
     * entry is evicted.
     */
    private static final int MAX_CACHE_SIZE = 4;
    /**
     * Set from TemplateUtils.hasBackground in setTemplate. It decides whether layoutPieces adds a
     * BackgroundView and whether createSnapshot paints packageBitmap.
     */
    private boolean showBackground;
    private Paint fillPaint;
    private LayoutProvider layoutProvider;
    /**
     * The view's bounds as given by ViewBounds.computeBounds in onLayout. canvasRect is fitted
     * inside it.
     */
    private RectF containerRect;
    /**
     * The area inside containerRect that keeps aspectRatio. All piece bounds and snapshot drawing
     * use its coordinates.
     */
    private RectF canvasRect;
    private boolean needsRelayout = false;
    /**
     * Width divided by height of the collage canvas, so 0.75 means portrait 3:4.
     */
    private float aspectRatio = 1.0f;
    /**
     * Stays false until setTemplate runs, so onDraw paints no backgroundImage before a template is
     * set.
     */
    private boolean backgroundVisible=false;
    private CollageListener collageListener;
    /**
     * The piece that touches act on. It is kept across gestures until clearSelection or onRelease
     * resets it.
     */
    private CollagePieceView selectedView;
    /**
     * The other piece that a dragged or swapping piece would exchange images with. onRelease reads
     * it and then sets it back to null.
     */
    private CollagePieceView dropTarget;
    private GestureHandler gestureHandler;
    /**
     * Holds one of the STATE_ constants below. onTouch and the gesture callbacks read and change
     * it.
     */
    private int touchState = 0;
    /**
     * PRESSED means one finger is down on a piece. ZOOMING means two fingers are down with a piece
     * under their midpoint. DRAGGING follows a long press or a drag that leaves the piece.
     * SELECTED follows a tap. SWAPPING is set by enterSwapMode.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_PRESSED = 1;
    private final int STATE_ZOOMING = 2;
    private final int STATE_DRAGGING = 3;
    private final int STATE_SELECTED = 4;
    private final int STATE_SWAPPING = 5;
    /**
     * The template background drawn over the pieces. It is shared through bitmapCache, so the same
     * instance can serve several setTemplate calls.
     */
    private Bitmap packageBitmap;
    /**
     * Background bitmaps keyed by the template's package name, so switching back to a recent
     * template skips loading it again.
     */
    private LinkedHashMap<String, Bitmap> bitmapCache;
    /**
     * The hosting context cast in the constructor. After each posted layout, its refreshCollage is
     * called.
     */
    private CollageActivity activity;

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Stores newRect and flags a relayout when no relayout is pending or the rect has changed.
     * When a relayout is pending and the rect is equal, nothing changes. The field takes the
     * passed object itself.
     */
    private void updateContainerRect(RectF newRect) {
        if (!needsRelayout || !this.containerRect.equals(newRect)) {
            this.needsRelayout = true;
            this.containerRect = newRect;
        }
    }

    /**
     * Rebuilds every child from the layout provider. Any earlier pieces, their images and any
     * highlight are dropped.
     */
    private void layoutPieces() {
        removeAllViews();
        // Dropping the cached snapshot makes the next createSnapshot allocate a new buffer.
        this.snapshot = null;
        // Fits the canvas inside the container. If the full width gives a short enough height, the
        // canvas is letterboxed top and bottom. For example, a 1080x1920 container at ratio 0.75
        // gives height 1440 and top 240. Otherwise it is pillarboxed. For example, a 1000x600
        // container at ratio 1 gives width 600 and left 200.
        if (this.containerRect.width() / this.aspectRatio <= this.containerRect.height()) {
            this.canvasRect.left = 0.0f;
            this.canvasRect.top = (this.containerRect.height() - (this.containerRect.width() / this.aspectRatio)) / 2.0f;
            this.canvasRect.right = this.containerRect.width();
            this.canvasRect.bottom = this.canvasRect.top + (this.containerRect.width() / this.aspectRatio);
        } else {
            this.canvasRect.left = (this.containerRect.width() - (this.containerRect.height() * this.aspectRatio)) / 2.0f;
            this.canvasRect.top = 0.0f;
            this.canvasRect.right = this.canvasRect.left + (this.containerRect.height() * this.aspectRatio);
            this.canvasRect.bottom = this.containerRect.height();
        }
        int pieceCount = this.layoutProvider.getPieceCount();
        // Per-slot image paths from the template. They are paired with the user photos below as
        // each piece's second image.
        String[] pieceImagePaths = TemplateUtils.getImagePaths(getContext(), this.magazine);
        for (int i = 0; i < pieceCount; i++) {
            RectF baseRect = this.layoutProvider.getPieceRect(i);
            // The provider's rects are fractions of the canvas. For example, a left of 0.5 on a
            // canvas at x 0 that is 1080 wide maps to 540. A top of 0.25 on a canvas at y 240 that
            // is 1440 tall maps to 600.
            float left = this.canvasRect.left + (baseRect.left * this.canvasRect.width());
            float top = this.canvasRect.top + (baseRect.top * this.canvasRect.height());
            float right = this.canvasRect.left + (baseRect.right * this.canvasRect.width());
            float bottom = this.canvasRect.top + (baseRect.bottom * this.canvasRect.height());
            final RectF pieceRect = new RectF(left, top, right, bottom);
            SlotTag slotTag = new SlotTag(getContext(), pieceRect);
            // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel, so 539.6
            // becomes 540.
            LayoutParams params = new LayoutParams((int) (pieceRect.width() + 0.5d), (int) (pieceRect.height() + 0.5d));
            params.topMargin = (int) (pieceRect.top + 0.5d);
            params.leftMargin = (int) (pieceRect.left + 0.5d);

            CollagePieceView piece = new CollagePieceView(getContext(), pieceRect, this.canvasRect);


            // With an empty bitmapList, pieces are added without any images.
            if (this.bitmapList != null && this.bitmapList.size() > 0) {
                Bitmap bitmap = null;
                if (pieceImagePaths != null && pieceImagePaths.length > i) {
                    String path = pieceImagePaths[i];
                    bitmap = TemplateUtils.loadBitmap(getContext(), magazine, path);
                } else {
                    bitmap = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.RGB_565);
                    bitmap.eraseColor(Color.WHITE);
                }
                // In single-image mode every piece shows bitmapList's first entry. Otherwise piece
                // i takes entry i, so the list needs at least pieceCount entries.
                if (singleImage) {
                    piece.setImages(bitmapList.get(0), bitmap);
                } else {
                    piece.setImages(this.bitmapList.get(i), bitmap);
                }
            }
            piece.setTag(slotTag);
            addView(piece, params);
        }
        // The BackgroundView is added after every piece. It is therefore the last child and sits
        // on top in drawing order, and the hit tests skip it.
        if (this.showBackground) {
            addView(new BackgroundView(getContext(), this.packageBitmap, this.canvasRect));
        }

    }

    /**
     * Only updateBitmaps sets this to true, when it is given a single bitmap. It then makes every
     * piece use bitmapList's first entry.
     */
    public boolean singleImage = false;

    public int getDefaultPadding() {
        return 0;
    }

    public float getDefaultScale() {
        return 0.0f;
    }

    /**
     * Returning false makes createSnapshot give each child its own layer and size the output from
     * aspectRatio instead of backgroundImage.
     */
    public boolean isSimpleDrawing() {
        return false;
    }

    /**
     * A null magazine leaves the current template untouched. Otherwise the fields are updated at
     * once, but the child views are only rebuilt in the posted runnable.
     */
    public void setTemplate(float ratio, int index, Object userData, MagazineBean magazine) {
        if (magazine == null)
            return;
        this.showBackground = TemplateUtils.hasBackground(getContext(), magazine);
        // A cache hit reuses the bitmap loaded for the same package name. A miss loads it and
        // stores it, which may evict the eldest entry.
        if (this.showBackground) {
            this.packageBitmap = this.bitmapCache.get(magazine.getPackageName());
            if (this.packageBitmap == null) {
                this.packageBitmap = TemplateUtils.loadBackgroundBitmap(getContext(), magazine);
                this.bitmapCache.put(magazine.getPackageName(), this.packageBitmap);
            }
        }
        // Only a Bitmap replaces backgroundImage. Any other userData, or null, leaves the previous
        // background in place.
        if (userData != null && userData instanceof Bitmap) {
            this.backgroundImage = (Bitmap) userData;
        }
        this.layoutProvider = TemplateUtils.createLayoutProvider(getContext(), magazine);
        this.magazine = magazine;
        this.templateIndex = index;
        this.aspectRatio = ratio;
        this.backgroundVisible = true;

        // Posting defers the rebuild to the view's message queue, so it runs after the current
        // call returns. layoutPieces runs before refreshCollage so the activity sees the new
        // children.
        post(new Runnable() {
            public void run() {
                invalidate();
                layoutPieces();
                activity.refreshCollage();
            }
        });
    }

    /**
     * Picks the top-most piece under the midpoint of the first two pointers for pinch and rotate.
     * For example, pointers at (100,200) and (300,400) test the point (200,300).
     */
    private void beginZoom(MotionEvent event) {
        float ax = event.getX(0);
        float ay = event.getY(0);
        float bx = event.getX(1);
        float by = event.getY(1);

        float cx = (ax + bx) / 2f;
        float cy = (ay + by) / 2f;

        // Children are scanned from last to first, so where pieces overlap the one drawn on top
        // wins.
        int count = getChildCount() - 1;
        for (int i = count; i >= 0; i--) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }

            CollagePieceView cv = (CollagePieceView) child;
            if (cv.bounds.contains((int) cx, (int) cy)) {

                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(true);
                }

                // A second finger on the already selected piece just keeps it selected and enters
                // zoom.
                if (selectedView == child) {
                    selectedView.setChosen(true);
                    touchState = STATE_ZOOMING;
                    return;
                }

                if (selectedView != null) {
                    selectedView.setChosen(false);
                }

                // With two pointers the action index is 0 or 1, so this picks the pointer that was
                // already down. The previously selected piece is moved to that pointer's position
                // before the selection switches. dragPiece does nothing when nothing was selected.
                int otherIndex = 1 - event.getActionIndex();
                float moveX = event.getX(otherIndex);
                float moveY = event.getY(otherIndex);
                dragPiece(selectedView, moveX, moveY);

                selectedView = cv;
                selectedView.setChosen(true);
                touchState = STATE_ZOOMING;
                return;
            }
        }

        // With no piece under the midpoint the state drops to idle, so onScale and onRotate ignore
        // the gesture.
        touchState = STATE_IDLE;
    }

    /**
     * Turns an absolute point into an offset from the piece's top-left corner. For example, bounds
     * at (100,50) and a point at (160,90) call moveBy(60,40).
     */
    private void dragPiece(CollagePieceView view, float dropX, float dropY) {
        if (view != null) {
            RectF rect = view.bounds;
            float dx = dropX - rect.left;
            float dy = dropY - rect.top;
            view.moveBy(dx, dy);
        }
    }

    /**
     * Scales only while zooming. The focus is converted to piece-local coordinates the same way
     * dragPiece converts its point.
     */
    @Override
    public boolean onScale(float focusX, float focusY, float scaleFactor) {
        if (touchState == STATE_ZOOMING && selectedView != null) {
            RectF rect = selectedView.bounds;
            float fx = focusX - rect.left;
            float fy = focusY - rect.top;
            selectedView.scaleAt(fx, fy, scaleFactor);
        }

        return true;
    }

    @Override
    public boolean onRotate(float angle) {
        if (touchState == STATE_ZOOMING && selectedView != null) {
            selectedView.rotateBy(angle);
        }

        return true;
    }


    /**
     * Double tap, fling and scroll have no effect on the pieces. These callbacks only hand a fixed
     * result back to the gesture handler.
     */
    @Override
    public boolean onDoubleTap(float x, float y) {
        return true;
    }

    @Override
    public boolean onFlingStart() {
        return true;
    }

    @Override
    public boolean onFlingCheck(float x, float y) {
        return false;
    }

    @Override
    public void onFling(float velocityX, float velocityY) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onScaleEnd() {

    }

    @Override
    public void onGestureReset() {
    }

    @Override
    public boolean onScrollStart(float startX, float startY) {
        return true;
    }

    /**
     * Marks the top-most piece under a single finger as pressed, ready for onDrag. On a miss the
     * state becomes idle, but selectedView keeps its previous value.
     */
    private void hitTestPiece(float testX, float testY) {
        int count = getChildCount() - 1;
        for (int i = count; i >= 0; i--) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }

            CollagePieceView cv = (CollagePieceView) child;
            if (cv.bounds.contains((int) testX, (int) testY)) {
                selectedView = cv;
                touchState = STATE_PRESSED;
                return;
            }
        }

        touchState = STATE_IDLE;
    }

    /**
     * Tap selection. Swap mode is left untouched so the tap cannot end it.
     */
    private void selectPieceAt(float x, float y) {
        if (touchState == STATE_SWAPPING) {
            return;
        }

        int count = getChildCount();
        // Resetting to idle first makes the check below true only for the first hit. Since the
        // scan runs top-down, only the top-most piece under the tap is selected, and every other
        // piece, including ones lower in the stack, is un-highlighted.
        touchState = STATE_IDLE;
        for (int i = count - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }

            CollagePieceView cv = (CollagePieceView) child;
            if (cv.bounds.contains((int) x, (int) y) && touchState == STATE_IDLE) {
                selectedView = cv;
                cv.setChosen(true);
                touchState = STATE_SELECTED;
            } else {
                cv.setChosen(false);
            }
        }
    }

    /**
     * Long-press handling. The top-most piece under the point enters drag mode and the listener is
     * told the drag started. On a miss the state becomes idle.
     */
    private void selectAndDragPieceAt(float x, float y) {
        int count = getChildCount() - 1;
        for (int i = count; i >= 0; i--) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }

            CollagePieceView cv = (CollagePieceView) child;
            if (cv.bounds.contains((int) x, (int) y)) {
                selectedView = cv;
                selectedView.setDragActive(true);
                selectedView.setChosen(true);
                collageListener.onPieceDragStart(null, cv, x, y);
                touchState = STATE_DRAGGING;
                return;
            }
        }

        touchState = STATE_IDLE;
    }

    /**
     * Un-highlights every piece and forgets the selection, so a later swap or replace call has
     * nothing to act on.
     */
    public void clearSelection() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }
            CollagePieceView cv = (CollagePieceView) child;
            cv.setChosen(false);
        }
        this.touchState = STATE_IDLE;
        this.selectedView = null;
    }

    /**
     * Swap mode needs an existing selection. The next touch down then picks the target among the
     * other pieces.
     */
    public void enterSwapMode() {
        if (selectedView != null) {
            selectedView.setChosen(true);
            this.touchState = STATE_SWAPPING;
        }
    }

    /**
     * While touch is locked every event is consumed, and the gesture handler sees none of them.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (touchLocked) {
            return true;
        }

        int pointerCount = event.getPointerCount();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // On each down in swap mode, every other piece is tested against the touch point.
                // A piece is highlighted and becomes dropTarget only when the point is inside it
                // and outside the selected piece. The listener is called once per piece, so its
                // last call reflects the last child tested. dropTarget is only assigned here and
                // is never cleared.
                if (touchState == STATE_SWAPPING) {
                    if (selectedView == null || selectedView.bounds == null) {
                        break;
                    }
                    int x, y;
                    int count = getChildCount();
                    // Swap hit testing uses the view coordinates that piece bounds are in.
                    x = (int) event.getX();
                    y = (int) event.getY();
                    for (int i = 0; i < count; i++) {
                        View child = getChildAt(i);
                        if (child == null || !(child instanceof CollagePieceView)) {
                            continue;
                        }
                        CollagePieceView cvChild = (CollagePieceView) child;
                        RectF rect = selectedView.bounds;
                        RectF rect2 = cvChild.bounds;
                        if (selectedView == child) {
                            continue;
                        }
                        if (rect2 != null && rect2.contains(x, y) && !rect.contains(x, y)) {
                            cvChild.setChosen(true);
                            dropTarget = cvChild;
                            if (selectionListener != null) {
                                selectionListener.onSelectionChanged(true);
                            }
                        } else {
                            cvChild.setChosen(false);
                            if (selectionListener != null) {
                                selectionListener.onSelectionChanged(false);
                            }
                        }
                    }
                } else if (touchState != STATE_SELECTED) {
                    // A single-finger down presses the top-most piece under it. The listener is
                    // told true whether or not a piece was hit.
                    if (pointerCount == 1) {
                        this.hitTestPiece(event.getX(), event.getY());
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged(true);
                        }
                    } else {
                        touchState = STATE_IDLE;
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged(false);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lift or cancel only clears a tap selection. Other states are left as they are
                // here. Because the state is idle again by the forwarding check below, this up
                // event does reach the gesture handler.
                if (touchState == STATE_SELECTED) {
                    clearSelection();
                }
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(false);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                break;
            }
            // A second finger starts zoom unless a piece is tap-selected or being dragged. A third
            // or later finger drops the state to idle.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchState != STATE_SELECTED && touchState != STATE_DRAGGING) {
                    if (pointerCount == 2) {
                        this.beginZoom(event);
                    } else {
                        touchState = STATE_IDLE;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
        }

        // While a piece is tap-selected, events are not forwarded, so no drag, long press or new
        // tap fires until the finger lifts.
        if (touchState != STATE_SELECTED) {
            gestureHandler.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Taps during zoom are ignored. Otherwise the listener gets the tapped piece, or
     * onCollageChanged when nothing was selected. That includes swap mode, where selectPieceAt
     * returns early.
     */
    @Override
    public boolean onSingleTap(float x, float y) {
        if (touchState == STATE_ZOOMING) {
            return true;
        }

        selectPieceAt(x, y);
        if (touchState == STATE_SELECTED && selectedView != null) {
            collageListener.onPieceTapped(selectedView);
        } else {
            collageListener.onCollageChanged();
        }
        return true;
    }

    /**
     * Moves or tests the selected piece for each drag step. Without a selection nothing happens.
     */
    @Override
    public boolean onDrag(float x, float y, float dx, float dy, float velocityX, float velocityY) {
        if (selectedView == null) {
            return true;
        }

        // Pressed but not yet dragging. The piece first applies the drag, and computeDragOffset
        // decides whether the finger has moved far enough to test the other pieces.
        if (touchState == STATE_PRESSED) {
            int localX = (int) x;
            int localY = (int) y;
            boolean hasOther = false;
            boolean self = false;
            selectedView.applyDrag(x, y, dx, dy, velocityX, velocityY);

            float[] offset = new float[2];
            if (selectedView.computeDragOffset(offset)) {
                int index = getChildCount() - 1;
                // Top-down scan. The first other piece under the finger becomes dropTarget, but
                // only if the selected piece has not already been reached while containing the
                // finger. A piece stacked above the selected one therefore wins over it, and
                // pieces below it lose.
                for (int i = index; i >= 0; i--) {
                    View child = getChildAt(i);
                    if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                        continue;
                    }

                    CollagePieceView cv = (CollagePieceView) child;
                    RectF bounds = cv.bounds;

                    if (selectedView != child) {
                        if (bounds.contains(localX, localY) && !hasOther && !self) {
                            cv.setChosen(true);
                            dropTarget = cv;
                            hasOther = true;
                        } else {
                            cv.setChosen(false);
                        }
                    } else {
                        if (!hasOther && selectedView.bounds.contains(localX, localY)) {
                            selectedView.setChosen(true);
                            self = true;
                        }
                    }
                }

                // Leaving the piece, either for empty canvas or for another piece, switches to
                // dragging and reports the move with the computed offset. Staying over the piece
                // itself keeps it pressed and highlighted.
                if (!hasOther && !self) {
                    selectedView.setChosen(false);
                    touchState = STATE_DRAGGING;
                    collageListener.onPieceDragMove(null, selectedView, x, y, offset[0], offset[1]);
                    selectedView.setDragActive(true);
                } else if (hasOther) {
                    selectedView.setChosen(false);
                    touchState = STATE_DRAGGING;
                    collageListener.onPieceDragMove(null, selectedView, x, y, offset[0], offset[1]);
                    selectedView.setDragActive(true);
                } else if (self) {
                    selectedView.setChosen(true);
                } else {
                        selectedView.setChosen(false);
                }
            } else {
                // Before the offset threshold is reached, the selected piece is highlighted only
                // while the finger is inside it, and all others are cleared.
                if (selectedView.bounds.contains(localX, localY)) {
                    selectedView.setChosen(true);
                    int count = getChildCount();
                    for (int i = 0; i < count; i++) {
                        View child = getChildAt(i);
                        if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                            continue;
                        }
                        CollagePieceView cv = (CollagePieceView) child;
                        if (child != selectedView) {
                            cv.setChosen(false);
                        }
                    }
                } else {
                    selectedView.setChosen(false);
                }
            }
        } else if (touchState == STATE_DRAGGING) {
            // In drag mode the listener gets every position, then the same top-down scan
            // highlights the candidate target. The state is left for onRelease to end. A
            // dropTarget the finger has left is not cleared, so onRelease also checks isSwapReady.
            collageListener.onDragMoved(x, y);
            int localX = (int) x;
            int localY = (int) y;
            boolean hasOther = false;
            boolean self = false;
            selectedView.applyDrag(x, y, dx, dy, velocityX, velocityY);

            int index = getChildCount() - 1;
            for (int i = index; i >= 0; i--) {
                View child = getChildAt(i);
                if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                    continue;
                }

                CollagePieceView cv = (CollagePieceView) child;
                RectF bounds = cv.bounds;
                if (selectedView != child) {
                    if (bounds.contains(localX, localY) && !hasOther && !self) {
                        cv.setChosen(true);
                        dropTarget = cv;
                        hasOther = true;
                    } else {
                        cv.setChosen(false);
                    }
                } else {
                    if (hasOther) {
                        selectedView.setChosen(false);
                    } else if (selectedView.bounds.contains(localX, localY)) {
                        selectedView.setChosen(true);
                        self = true;
                    } else {
                            selectedView.setChosen(false);
                        }
                }
            }
        }

        return true;
    }

    /**
     * Ends a drag or swap. A tap selection survives release because it returns early here.
     */
    @Override
    public void onRelease(float x, float y) {
        if (touchState == STATE_SELECTED) {
            return;
        }

        // A swap happens either when a drag ends on a different, swap-ready piece, or in swap mode
        // once a target was picked. The views exchange bitmaps before bitmapList is reordered to
        // match.
        if ((touchState == STATE_DRAGGING && this.selectedView != null && this.dropTarget != null && this.selectedView != this.dropTarget && this.dropTarget.isSwapReady())
                || (touchState == STATE_SWAPPING && this.dropTarget != null)) {
            Bitmap bitmap1 = this.dropTarget.getBitmap();
            Bitmap bitmap2 = this.selectedView.getBitmap();
            this.dropTarget.setImage(bitmap2);
            this.selectedView.setImage(bitmap1);
            collageListener.onSwapCommitted();
            this.selectedView.setDragActive(false);

            // Piece children are collected in child order. layoutPieces added piece i as child i,
            // so positions here match bitmapList indices.
            List<CollagePieceView> cvList = new ArrayList<>();
            for (int j = 0; j < getChildCount(); j++) {
                View child = getChildAt(j);
                if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                    continue;
                }

                CollagePieceView piece = (CollagePieceView) child;
                cvList.add(piece);
            }

            // Both indices default to 0, so a piece missing from the children would be treated as
            // position 0.
            int selectedIndex = 0;
            int dropTargetIndex = 0;

            for (int i = 0; i < cvList.size(); i++) {
                CollagePieceView cv1 = cvList.get(i);
                if (cv1 == dropTarget) {
                    dropTargetIndex = i;
                } else if (cv1 == selectedView) {
                    selectedIndex = i;
                }
            }
            dropTarget = null;
            // Swaps the two entries in place. For [A,B,C] with selected 0 and target 2: b1 is A,
            // remove(2) gives C and [A,B], add gives [A,B,A], remove(0) gives [B,A], add(0,C)
            // gives [C,B,A]. Reversed indices trace the same way.
            Bitmap b1 = bitmapList.get(selectedIndex);
            Bitmap b2 = bitmapList.remove(dropTargetIndex);
            bitmapList.add(dropTargetIndex, b1);
            bitmapList.remove(selectedIndex);
            bitmapList.add(selectedIndex, b2);
        } else if (this.touchState == STATE_DRAGGING) {
            collageListener.onDragEnded();
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }
            CollagePieceView cv = (CollagePieceView) child;
            cv.setChosen(false);
        }
        // The released piece is moved by the release point's offset from its top-left corner. Then
        // every selection field resets and the state returns to idle, which also leaves swap mode.
        dragPiece(selectedView, x, y);
        selectedView = null;
        dropTarget = null;
        touchState = STATE_IDLE;
    }

    /**
     * Long press is ignored during zoom. Otherwise it starts dragging the piece under the finger.
     */
    @Override
    public void onLongPress(float x, float y) {
        if (touchState == STATE_ZOOMING) {
            return;
        }
        selectAndDragPieceAt(x, y);
    }

    /**
     * Empties the photo list and background cache and strips the image from every piece view. The
     * BackgroundView child keeps its bitmap.
     */
    public void clearBitmaps() {
        if (bitmapList != null) {
            bitmapList.clear();
        }

        if (bitmapCache != null) {
            bitmapCache.clear();
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof SlotTag) {
                continue;
            }
            if (!(child instanceof BackgroundView)) {
                CollagePieceView cv = (CollagePieceView) child;
                cv.setImage((Bitmap)null);
            }
        }
    }

    /**
     * A canvas-sized rect centred in containerRect's own coordinates. For example, a container at
     * (0,0,1080,1920) with a 1080x1440 canvas gives (0,240,1080,1680).
     */
    public RectF getCenteredRect() {
        float left = this.containerRect.left + ((this.containerRect.width() - this.canvasRect.width()) / 2.0f);
        float newTop = containerRect.top + (containerRect.height() - canvasRect.height()) / 2;
        return new RectF(left, newTop, this.canvasRect.width() + left, this.canvasRect.height() + newTop);
    }

    public void setSelectedRotation(int rotation) {
        if (selectedView != null) {
            selectedView.setRotationIndex(rotation);
        }
    }

    public Bitmap getSelectedBitmap() {
        // Only a tap-selected piece exposes its bitmap.
        if (this.touchState != STATE_SELECTED || this.selectedView == null) {
            return null;
        }
        return this.selectedView.getBitmap();
    }

    /**
     * Only applies to a tap-selected piece. A null bitmap is ignored.
     */
    public void setSelectedBitmap(Bitmap bitmap) {
        if (this.touchState == STATE_SELECTED && this.selectedView != null && bitmap != null) {
            this.selectedView.setBitmap(bitmap);
        }
    }

    public void setSelectedHighlight(boolean highlight) {
        if (this.selectedView != null) {
            this.selectedView.setHighlighted(highlight);
        }
    }

    /**
     * Returns "template_" followed by the template name, or an empty string before any template is
     * set.
     */
    public String getTemplateKey() {
        if (magazine != null) {
            return "template_" + magazine.getName();
        } else {
            return "";
        }
    }

    /**
     * Turns off drag mode on every piece that still has it.
     */
    public void resetAllPieces() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }
            CollagePieceView cv = (CollagePieceView) child;
            if (cv.isDragActive()) {
                cv.setDragActive(false);
            }
        }
    }

    public void onPageChanged(int page) {
        if (magazine == null) {
            return;
        }
    }


    /**
     * One entry per piece, in child order. In single-image mode only its first entry is shown.
     */
    private ArrayList<Bitmap> bitmapList;
    private int templateIndex;
    /**
     * Templates that suit the current photo count, refreshed whenever the list is replaced.
     */
    private List<MagazineBean> beanList;
    /**
     * Reused output buffer for createSnapshot, reallocated when the target size changes.
     */
    private Bitmap snapshot;
    private MagazineBean magazine;

    /**
     * While locked, onTouch consumes events without acting on them. replaceBitmap also unlocks.
     */
    public void setTouchLocked(boolean touchLocked) {
        this.touchLocked = touchLocked;
    }

    public boolean isTouchLocked() {
        return touchLocked;
    }

    boolean touchLocked = false;
    /**
     * The image painted behind the pieces in onDraw and first in createSnapshot. It also sets the
     * snapshot size in simple drawing mode.
     */
    private Bitmap backgroundImage;

    /**
     * A null or empty list leaves the views and bitmapList unchanged. beanList is still refreshed
     * for an empty list. Child index i picks entry i, and the trailing BackgroundView is skipped.
     * Pieces past the end of the list keep their current bitmap.
     */
    public void setBitmaps(ArrayList<Bitmap> list) {
        if (list != null && list.size() > 0) {
            bitmapList = list;
            int count = getChildCount() - 1;
            for (int i = count; i >= 0; i--) {
                View child = getChildAt(i);
                if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                    continue;
                }
                CollagePieceView cv = (CollagePieceView) getChildAt(i);

                if (singleImage) {
                    cv.setBitmap(list.get(0));
                } else {
                    if(i<list.size())
                    cv.setBitmap(list.get(i));
                }
            }
        }

        if (list != null)
        beanList = TemplateManager.getInstance().getBeansForCount(list.size(), false);
    }

    public void setLayoutProvider(LayoutProvider layoutProvider) {
        this.layoutProvider = layoutProvider;
    }

    public MagazineCollageRelativeLayout(Context context) {
        this(context, null);

    }

    public MagazineCollageRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be a CollageActivity that also implements CollageListener, since the
     * constructor and init cast it to both.
     */
    public MagazineCollageRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        activity = (CollageActivity) context;
        init();
    }

    /**
     * The list must be non-null. A one-item list switches to single-image mode. In multi-image
     * mode an index past the list's end is caught, so that piece keeps its old image and the loop
     * continues.
     */
    public void updateBitmaps(ArrayList<Bitmap> list) {
        bitmapList = list;
        if(list.size()==1){
            singleImage=true;
        }
        int count = getChildCount() - 1;
        for (int i = count; i >= 0; i--) {
            View child = getChildAt(i);
            if ((child instanceof BackgroundView) || (child instanceof SlotTag)) {
                continue;
            }
            CollagePieceView cv = (CollagePieceView) getChildAt(i);
            if (singleImage) {
                cv.setImage(bitmapList.get(0));
            } else {
                try{
                    cv.setImage(bitmapList.get(i));
                }catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        beanList = TemplateManager.getInstance().getBeansForCount(list.size(), false);
    }



    private void init() {
        // A ViewGroup skips onDraw by default. This flag makes onDraw run so backgroundImage is
        // painted.
        setWillNotDraw(false);
        collageListener = (CollageListener) this.getContext();
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.canvasRect = new RectF();
        this.containerRect = new RectF();
        // Keeps only the most recently used template backgrounds.
        this.bitmapCache = new LinkedHashMap<String, Bitmap>() {
            // Runs after every put. Exceeding four entries removes the eldest, which is the
            // earliest inserted because the map uses insertion order.
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                if (size() > MAX_CACHE_SIZE) {
                    return true;
                }
                return super.removeEldestEntry(eldest);
            }
        };
        bitmapList=new ArrayList<>();
        setOnTouchListener(this);
        gestureHandler = new GestureHandler(getContext(), this);
    }

    public void refreshBeanList() {
        beanList = TemplateManager.getInstance().getBeansForCount(bitmapList.size(), false);
    }

    /**
     * The container rect is recomputed only when the view's size or position changed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            updateContainerRect(ViewBounds.computeBounds(this));
        }
    }

    /**
     * Returns a copy, so callers cannot move the internal canvas rect.
     */
    public RectF getCanvasRect() {
        return new RectF(canvasRect);
    }

    public RectF getContainerRect() {
        return new RectF(containerRect);
    }

    /**
     * Passing 0 makes createSnapshot return a mutable copy, so the caller does not share the
     * reused buffer.
     */
    public Bitmap getSnapshot() {
        return createSnapshot(0L);
    }

    /**
     * Renders the collage at getSnapshotSize's pixel size. Any non-zero flag returns the internal
     * buffer itself, which the next call draws over.
     */
    public Bitmap createSnapshot(long copyFlag) {
        Rect targetRect = getSnapshotSize(isSimpleDrawing());
        int targetWidth = targetRect.width();
        int targetHeight = targetRect.height();
        float canvasWidth = canvasRect.width();
        float canvasHeight = canvasRect.height();
        Bitmap resultBitmap = snapshot;
        if (resultBitmap == null || resultBitmap.getWidth() != targetWidth || resultBitmap.getHeight() != targetHeight) {
            resultBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        }
        snapshot = resultBitmap;
        PorterDuffXfermode imageMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        imagePaint.setXfermode(imageMode);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        Canvas canvas = new Canvas(resultBitmap);
        // Scaling first and translating second means the translate is in view units. canvasRect's
        // top-left lands at (0,0) and its size fills the bitmap. For example, a 1080x1440 canvas
        // into 1440x1920 scales by 4/3 each way.
        canvas.scale(((float) targetWidth) / canvasWidth, ((float) targetHeight) / canvasHeight);
        canvas.translate(-canvasRect.left, -canvasRect.top);
        if (backgroundImage != null) {
            canvas.drawBitmap(backgroundImage, null, canvasRect, bgPaint);
        }
        int count = getChildCount();
        for (int layerId, i = 0; i < count; i++) {
            if (isSimpleDrawing()) {
                layerId = canvas.save();
            } else {
                // Each child gets its own layer so SRC_IN sees only that piece's backdrop and not
                // earlier pieces. The layer bounds are in view units, like everything drawn here
                // after the scale and translate. Simple drawing uses a plain save, so the mask
                // would apply against everything drawn so far.
                layerId = canvas.saveLayer(canvasRect, null, Canvas.ALL_SAVE_FLAG);
            }
            View child = getChildAt(i);
            boolean isBackground = child instanceof BackgroundView;
            if (!isBackground && !(child instanceof SlotTag)) {
                CollagePieceView piece = (CollagePieceView) child;
                // The backdrop fills the piece's bounds. The photo is then drawn with SRC_IN, so
                // it shows only where the backdrop has coverage and takes the backdrop's place
                // there.
                canvas.drawBitmap(piece.getBackdropBitmap(), null, piece.bounds, bgPaint);
                int z = canvas.save();
                // Moves to the piece's top-left so the photo is drawn in piece-local coordinates.
                canvas.translate(piece.bounds.left, piece.bounds.top);
                canvas.drawBitmap(piece.getBitmap(), piece.getBitmapSrcRect(), imagePaint);
                canvas.restoreToCount(z);
            }
            // The template background is painted when its child is reached. Because that child is
            // last, it covers the pieces.
            if (showBackground && isBackground) {
                canvas.drawBitmap(packageBitmap, null, canvasRect, bgPaint);
            }
            canvas.restoreToCount(layerId);
        }
        if (copyFlag == 0) {
            return resultBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return resultBitmap;
    }


    /**
     * Normal mode aims for an output area near a quarter of MathUtils.getScreenArea at
     * aspectRatio. If that area were 2,073,600 at ratio 0.75, width would be 623 and height 831. A
     * scale factor other than 1 divides both. Simple mode sizes from backgroundImage, or from 1x1
     * without one.
     */
    public Rect getSnapshotSize(boolean simpleDrawing) {
        int width, height;

        if (!simpleDrawing) {
            width = computeSize(aspectRatio);
            height = (int) ((width / aspectRatio) + 0.5f);
            float scaleFactor = MathUtils.computeScaleFactor(width, height, 1.0f);
            if (scaleFactor != 1.0f) {
                width = (int) (width / scaleFactor);
                height = (int) (height / scaleFactor);
            }

        } else {
            int w, h;

            if (backgroundImage != null) {
                w = this.backgroundImage.getWidth();
                h = this.backgroundImage.getHeight();
            } else {
                h = 1;
                w = 1;
            }

            int[] size = SizeCalculator.calculateSize(w, h);
            width = size[0];
            height = size[1];
        }

        return new Rect(0, 0, width, height);
    }

    /**
     * Returns the square root of a quarter of the screen area times the ratio. With height set to
     * width divided by ratio, width times height comes to about a quarter of the screen area.
     */
    public int computeSize(float ratio) {
        double total = MathUtils.getScreenArea() / 4.0f * ratio;
        return (int) Math.sqrt(total);
    }

    /**
     * The background is stretched into canvasRect behind the children, but only after setTemplate
     * has run.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (backgroundVisible && backgroundImage != null) {
            canvas.drawBitmap(backgroundImage, null, canvasRect, fillPaint);
        }
    }


    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }



    private SelectionListener selectionListener;
    private SizeListener sizeListener;

    /**
     * Told true when a touch lands on or selects a piece, and false on lift or when a swap-mode
     * touch misses a piece.
     */
    public interface SelectionListener {
        void onSelectionChanged(boolean selected);

    }

    public interface SizeListener {
        void onSizeChanged(int w, int h);
    }

    public void setSizeListener(SizeListener listener) {
        sizeListener = listener;
    }

    /**
     * Forwards every size change to the registered SizeListener, if any.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onSizeChanged(w, h);
        }
    }

    public void noOpNoSnapshot() {
    }

    /**
     * Swaps a new bitmap into the tap-selected piece and into the matching bitmapList slot, then
     * notifies the listener and clears the selection. The old bitmap is matched by identity from
     * the end, so with a repeated entry the last position is used. It must be in the list, since
     * the index goes straight to set. Returns -1 when nothing is selected or the replacement is
     * null.
     */
    public int replaceSelectedInList(Bitmap replacement) {
        if (touchState != STATE_SELECTED || selectedView == null || replacement == null) {
            return -1;
        }
        Bitmap old = selectedView.getBitmap();
        int index = -1;
        for (int i = bitmapList .size() - 1; i >= 0; i--) {
            if (bitmapList.get(i) == old) {
                index = i;
                break;
            }
        }
        selectedView.setImage(replacement);
        bitmapList.set(index, replacement);
        collageListener.onCollageChanged();
        clearSelection();
        return index;
    }


    /**
     * Unlocks touch before any check, so even the early -1 return leaves touch unlocked. The slot
     * is found with indexOf, the first entry equal to old, which must be present for set to
     * succeed. Unlike replaceSelectedInList it keeps the selection and does not notify the
     * listener.
     */
    public int replaceBitmap(Bitmap old, Bitmap replacement) {
        int index = -1;
        touchLocked = false;

        if (touchState != STATE_SELECTED || selectedView == null || replacement == null) {
            return index;
        }


        if (singleImage) {
            selectedView.setBitmap(replacement);
            index = bitmapList.indexOf(old);
            selectedView.setBitmap(replacement);
            bitmapList.set(index, replacement);
        }else {
            index = bitmapList.indexOf(old);
            selectedView.setBitmap(replacement);
            bitmapList.set(index, replacement);
        }
        return index;
    }
}
