/*
 * Keeps a template's piece rects in the order given, holding the caller's array itself, and hands
 * them out by index.
 */
package defaultpackage;

import android.graphics.RectF;

/**
 * A template's layout: the rect of each piece, as fractions (0 to 1) of the canvas.
 */
public class LayoutProvider {

    private final RectF[] pieceRects;

    public LayoutProvider(RectF... pieceRects) {
        this.pieceRects = pieceRects;
    }

    public int getPieceCount() {
        return pieceRects.length;
    }

    /**
     * The index must lie in 0 to getPieceCount() - 1; the array access throws otherwise.
     */
    public RectF getPieceRect(int index) {
        return pieceRects[index];
    }
}
