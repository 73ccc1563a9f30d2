/*
 * Lets the tests read exact pixels: the new bitmap starts fully transparent, so a pixel reading 0
 * was never painted.
 */
package defaultpackage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Draws a laid-out view into a transparent bitmap of its own size, as its window would. */
final class Draw {

    static Bitmap of(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
