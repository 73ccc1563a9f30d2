/*
 * Tests RoundCornerLayout twice: the instance inflated in ControlsActivity and one built in code.
 * The inflated one must measure 120 px square, and when drawn through its parent its four corner
 * pixels must come out fully transparent while the edge midpoints, the centre and a point 30 px in
 * show the child's colour. Its draw must also leave the canvas's save count unchanged. Without a
 * radius nothing is clipped, and a 100×40 request still ends up 100 tall.
 */
package defaultpackage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RoundCornerLayoutTest {

    /**
     * The expected colour wherever the child shows through, in both tests.
     */
    private static final int GREEN = Color.parseColor("#FF43A047");

    @Test
    public void xmlRadiusMeasuresSquareAndClearsTheFourCorners() {
        ControlsActivity activity = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        RoundCornerLayout layout = activity.findViewById(com.milavia.photo.R.id.round_corner);
        int size = layout.getWidth();
        assertEquals(120, size);
        assertEquals(size, layout.getHeight());

        // The parent is drawn so the layout sits at its real offset; the corner coordinates below
        // are in the parent's space.
        Bitmap drawn = Draw.of((View) layout.getParent());
        // Right and bottom are exclusive edges, so one is taken off to land on the last pixel
        // inside.
        int l = layout.getLeft(), t = layout.getTop(), r = layout.getRight() - 1, b = layout.getBottom() - 1;
        for (int[] corner : new int[][]{{l, t}, {r, t}, {l, b}, {r, b}}) {
            // Only alpha is checked, so the colour values of a cleared corner pixel do not matter.
            assertEquals(0, Color.alpha(drawn.getPixel(corner[0], corner[1])));
        }
        // Beside each corner, along the edges and in the middle the child shows.
        for (int[] inside : new int[][]{{l + size / 2, t}, {l, t + size / 2}, {r, t + size / 2},
                {l + size / 2, b}, {l + size / 2, t + size / 2}, {l + 30, t + 30}}) {
            assertEquals(GREEN, drawn.getPixel(inside[0], inside[1]));
        }
        // Drawing leaves the canvas's saves as it found them.
        Canvas canvas = new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
        canvas.save();
        layout.draw(canvas);
        // A new Canvas starts with a save count of 1 and the save above makes it 2; any save left
        // open or extra restore by draw would change it.
        assertEquals(2, canvas.getSaveCount());
    }

    @Test
    public void withoutRadiusNothingIsCut() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RoundCornerLayout layout = new RoundCornerLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(GREEN);
        // -1 is MATCH_PARENT, so the child fills the layout.
        layout.addView(child, -1, -1);
        parent.addView(layout, 100, 40);
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 200);

        Bitmap drawn = Draw.of(parent);
        // The height follows the 100 px width instead of the 40 px asked for.
        assertEquals(100, layout.getHeight());
        assertEquals(GREEN, drawn.getPixel(0, 0));
        // (99, 99) is the last pixel of the layout's bottom-right corner, left uncut because no
        // radius was set.
        assertEquals(GREEN, drawn.getPixel(99, 99));
    }
}
