/*
 * Draws one bitmap stretched over a fixed canvas rect, reusing the piece view only to hold the
 * bitmap.
 */
package defaultpackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The template's background: a frame drawn over the canvas rect, above every piece. It fills no
 * slot, so its bounds stay null.
 */
public class BackgroundView extends CollagePieceView {

    private final RectF canvasRect;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BackgroundView(Context context, Bitmap background, RectF canvasRect) {
        // Passing null as the slot makes fitPhoto leave the matrix reset.
        super(context, null, canvasRect);
        this.canvasRect = canvasRect;
        setImage(background);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Replaces the piece drawing: there is no mask, and the whole bitmap is scaled to fill
        // canvasRect.
        if (getBitmap() != null) {
            canvas.drawBitmap(getBitmap(), null, canvasRect, paint);
        }
    }
}
