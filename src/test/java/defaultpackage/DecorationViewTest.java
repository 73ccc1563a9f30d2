/*
 * Checks DecorationView's drawing on the instance inside a set-up ControlsActivity. Both
 * constructors must throw first; then the view paints white 42 px in from top and bottom, leaves
 * the centre and the top-right corner transparent, and paints one colour near the top-left and
 * another near the bottom-right. Raising the owner's deleteHidden clears only the top-left colour,
 * and with no owner nothing is drawn.
 */
package defaultpackage;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class DecorationViewTest {

    @Test
    public void refusesUntilInitialisedThenDrawsFrameAndHandlesForItsOwner() {
        // The bitmaps are static, so this class runs alone in its JVM and this one test sees
        // the view before and after initDecorationView.
        assertThrows(RuntimeException.class, () -> new DecorationView(RuntimeEnvironment.getApplication()));
        assertThrows(RuntimeException.class, () -> new DecorationView(RuntimeEnvironment.getApplication(), null, 0, 0));

        ControlsActivity activity = Robolectric.buildActivity(ControlsActivity.class).setup().get();
        DecorationView view = activity.findViewById(com.milavia.photo.R.id.decoration);
        // Any background would be painted by View.draw under the decoration, so the checks for a 0
        // pixel would fail without this.
        view.setBackground(null);
        // Every probe is placed relative to the laid-out size, so the asserts hold whatever size
        // the activity's layout gives the view.
        int w = view.getWidth(), h = view.getHeight();

        Bitmap shown = Draw.of(view);
        assertEquals(Color.WHITE, shown.getPixel(w / 2, 42));
        assertEquals(Color.WHITE, shown.getPixel(w / 2, h - 42));
        assertEquals(0, shown.getPixel(w / 2, h / 2));
        assertEquals(Color.rgb(229, 57, 53), shown.getPixel(30, 30));
        assertEquals(Color.rgb(30, 136, 229), shown.getPixel(w - 10, h - 10));
        assertEquals(0, shown.getPixel(w - 10, 10));

        // The field is read again on the next draw, so flipping it needs no call to refresh the
        // view.
        view.owner.deleteHidden = true;
        Bitmap hidden = Draw.of(view);
        assertEquals(0, hidden.getPixel(30, 30));
        assertEquals(Color.rgb(30, 136, 229), hidden.getPixel(w - 10, h - 10));

        // With a null owner even the white frame is gone, so the frame depends on an owner and not
        // only on initialisation.
        view.setOwner(null);
        Bitmap blank = Draw.of(view);
        assertEquals(0, blank.getPixel(w / 2, 42));
        assertEquals(0, blank.getPixel(w - 10, h - 10));
    }
}
