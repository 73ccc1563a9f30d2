/*
 * Declares the callbacks a collage listener receives, which CollageActivity implements: a tap, a
 * change, the steps of a piece drag with finger positions, a drag's end and a committed swap.
 */
package defaultpackage;

import android.view.View;

/**
 * What the collage tells its activity. The drag calls' source is the view that started the drag,
 * null when the collage itself did.
 */
public interface CollageListener {

    void onPieceTapped(CollagePieceView piece);

    void onCollageChanged();

    void onPieceDragStart(View source, CollagePieceView piece, float x, float y);

    void onPieceDragMove(View source, CollagePieceView piece, float x, float y, float offsetX, float offsetY);

    void onDragMoved(float x, float y);

    void onDragEnded();

    void onSwapCommitted();
}
