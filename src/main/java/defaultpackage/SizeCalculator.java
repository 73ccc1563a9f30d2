/*
 * Scales a source size down so that neither side passes the bitmap side limit, keeping its ratio.
 */
package defaultpackage;

public final class SizeCalculator {

    /**
     * The output size for a width x height source: the source's own size, kept within the size a
     * bitmap may have, at the source's ratio.
     */
    public static int[] calculateSize(int width, int height) {
        float factor = MathUtils.computeScaleFactor(width, height, 1.0f);
        // The casts truncate, so 8192 x 3000 gives 4096 x 1500.
        return new int[]{(int) (width / factor), (int) (height / factor)};
    }
}
