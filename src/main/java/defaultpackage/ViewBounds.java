/*
 * Gives a view's current width and height as a rect at 0,0; both are zero before the first layout.
 */
package defaultpackage;

import android.graphics.RectF;
import android.view.View;

public final class ViewBounds {

    /**
     * The area a view lays its content out in, in its own coordinates.
     */
    public static RectF computeBounds(View view) {
        return new RectF(0, 0, view.getWidth(), view.getHeight());
    }
}
