/*
 * Draws one photo clipped by a mask bitmap inside a slot and holds the state that touch handling
 * sets on it. The photo's placement lives in one matrix: fitPhoto rebuilds it to cover the slot
 * whenever the photo or quarter turn changes, and scaleAt and rotateBy add to it. The chosen and
 * highlighted flags add marks over the photo, while the drag flag and dragOffset shift and fade
 * the photo only at draw time. Nothing is drawn until both a photo and a mask are set.
 */
package defaultpackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * One photo in one template slot. The photo shows only where the slot's mask is opaque, placed by
 * a matrix in slot coordinates that zoom and rotation change. While the piece is dragged its photo
 * follows the finger, faded; the drag leaves the matrix as it was.
 */
public class CollagePieceView extends View {

    private static final int CHOSEN_COLOR = 0xFF2196F3;

    private static final int HIGHLIGHT_COLOR = 0x66FFEB3B;

    /**
     * The slot, in the collage's coordinates; null for a view that fills no slot.
     */
    public RectF bounds;

    private Bitmap photo;

    private Bitmap mask;

    /**
     * Maps photo pixels to slot coordinates. Only fitPhoto resets it, so zooms and rotations build
     * on each other until the next fit.
     */
    private final Matrix matrix = new Matrix();

    /**
     * Quarter turns that fitPhoto applies; any odd value swaps the photo's width and height for
     * the fit.
     */
    private int rotationIndex;

    private boolean chosen;

    private boolean highlighted;

    private boolean dragActive;

    /**
     * Drag movement in pixels, added only at draw time; cleared when the drag ends.
     */
    private final PointF dragOffset = new PointF();

    private final int touchSlop;

    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Paint markPaint = new Paint();

    public CollagePieceView(Context context, RectF pieceRect, RectF canvasRect) {
        super(context);
        bounds = pieceRect;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // SRC_IN keeps the photo only where the layer already holds the mask, weighted by the
        // mask's alpha.
        photoPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        markPaint.setStrokeWidth(4);
    }

    public void setImages(Bitmap photo, Bitmap mask) {
        // The mask is stored first because setImage ends by refitting and redrawing.
        this.mask = mask;
        setImage(photo);
    }

    /**
     * Sets the photo, fitted to fill the slot at the current quarter turn; null clears it.
     */
    public void setImage(Bitmap photo) {
        this.photo = photo;
        fitPhoto();
    }

    public void setBitmap(Bitmap photo) {
        setImage(photo);
    }

    public Bitmap getBitmap() {
        return photo;
    }

    public Bitmap getBackdropBitmap() {
        return mask;
    }

    /**
     * Where the photo lies in the slot, in slot coordinates.
     */
    public Matrix getBitmapSrcRect() {
        // Returns a copy, so neither callers nor onDraw's drag shift change the piece's own
        // matrix.
        return new Matrix(matrix);
    }

    public void setRotationIndex(int quarterTurns) {
        rotationIndex = quarterTurns;
        fitPhoto();
    }

    public void scaleAt(float focusX, float focusY, float factor) {
        // Adds to the current zoom about a point in slot coordinates; a new photo or quarter turn
        // discards it.
        matrix.postScale(factor, factor, focusX, focusY);
        invalidate();
    }

    public void rotateBy(float degrees) {
        if (bounds != null) {
            // Turns about the slot's centre; a view with no slot ignores the call.
            matrix.postRotate(degrees, bounds.width() / 2, bounds.height() / 2);
            invalidate();
        }
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
        invalidate();
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        invalidate();
    }

    /**
     * A piece is ready to take a dropped photo while it is the chosen drop target.
     */
    public boolean isSwapReady() {
        return chosen;
    }

    public void setDragActive(boolean dragActive) {
        this.dragActive = dragActive;
        if (!dragActive) {
            // Clearing the offset makes the next drag start from where the photo lies.
            dragOffset.set(0, 0);
        }
        invalidate();
    }

    public boolean isDragActive() {
        return dragActive;
    }

    public void applyDrag(float x, float y, float dx, float dy, float velocityX, float velocityY) {
        // Adds the step whether or not a drag is active, and ignores x, y and the velocities. The
        // offset is drawn only while dragActive is set.
        dragOffset.offset(dx, dy);
        invalidate();
    }

    /**
     * Fills offset with how far the photo has been dragged, and tells whether that is past the
     * touch slop.
     */
    public boolean computeDragOffset(float[] offset) {
        offset[0] = dragOffset.x;
        offset[1] = dragOffset.y;
        // offset needs at least two slots. A drag of (6, 8) has length 10, which must exceed
        // touchSlop to count.
        return dragOffset.length() > touchSlop;
    }

    /**
     * Moves the dragged photo. A piece that is not dragged has nothing to move, and drops what a
     * press without a drag left.
     */
    public void moveBy(float dx, float dy) {
        if (dragActive) {
            dragOffset.offset(dx, dy);
        } else {
            dragOffset.set(0, 0);
        }
        invalidate();
    }

    private void fitPhoto() {
        matrix.reset();
        if (photo != null && bounds != null) {
            // Odd quarter turns lay the photo on its side, so its width and height swap before the
            // fit. -1 % 2 is -1, which still counts as odd.
            boolean turned = rotationIndex % 2 != 0;
            float width = turned ? photo.getHeight() : photo.getWidth();
            float height = turned ? photo.getWidth() : photo.getHeight();
            // The larger ratio covers the whole slot, and the overflow is cut off. A 400 x 300
            // photo turned once fits as 300 x 400; a 200 x 200 slot then gives max(0.667, 0.5), so
            // the photo shows at 200 x 267.
            float scale = Math.max(bounds.width() / width, bounds.height() / height);
            // Applied in order: centre the photo on the origin, turn it there, scale it, then move
            // its centre to the slot's centre.
            matrix.setTranslate(-photo.getWidth() / 2f, -photo.getHeight() / 2f);
            matrix.postRotate(rotationIndex * 90);
            matrix.postScale(scale, scale);
            matrix.postTranslate(bounds.width() / 2, bounds.height() / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photo == null || mask == null) {
            return;
        }
        // The slot in the view's own coordinates, in which the matrix is expressed.
        RectF slot = new RectF(0, 0, bounds.width(), bounds.height());
        // The photo is kept only where the mask is: SRC_IN inside a layer of this piece alone.
        int layer = canvas.saveLayer(slot, null);
        canvas.drawBitmap(mask, null, slot, maskPaint);
        Matrix shown = getBitmapSrcRect();
        if (dragActive) {
            shown.postTranslate(dragOffset.x, dragOffset.y);
        }
        // Half opacity while dragged.
        photoPaint.setAlpha(dragActive ? 128 : 255);
        canvas.drawBitmap(photo, shown, photoPaint);
        // Restoring the layer composites the masked photo onto the canvas; the marks below are
        // drawn over it unmasked.
        canvas.restoreToCount(layer);
        if (highlighted) {
            markPaint.setStyle(Paint.Style.FILL);
            markPaint.setColor(HIGHLIGHT_COLOR);
            canvas.drawRect(slot, markPaint);
        }
        if (chosen) {
            markPaint.setStyle(Paint.Style.STROKE);
            markPaint.setColor(CHOSEN_COLOR);
            // Half the 4-px stroke, so the outline lies within the slot.
            slot.inset(2, 2);
            canvas.drawRect(slot, markPaint);
        }
    }
}
