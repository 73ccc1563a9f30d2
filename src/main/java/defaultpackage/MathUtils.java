/*
 * Static size helpers: the screen's pixel area and a downscale factor that caps a bitmap's longer
 * side at 4096.
 */
package defaultpackage;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class MathUtils {

    /**
     * The longest side a bitmap may have and still be drawn.
     */
    private static final int MAX_BITMAP_SIDE = 4096;

    /**
     * The screen's width times its height, in pixels.
     */
    public static int getScreenArea() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels * metrics.heightPixels;
    }

    /**
     * The factor to divide a width x height bitmap by so that both sides stay within the size a
     * bitmap may have, never below min. With min 1, a bitmap that fits gives 1.
     */
    public static float computeScaleFactor(int width, int height, float min) {
        // The factor is the longer side over 4096. For example, 8192 x 3000 gives 2, and 2048 x
        // 3000 gives about 0.73, which a min of 1 raises to 1.
        return Math.max(min, Math.max(width, height) / (float) MAX_BITMAP_SIDE);
    }
}
