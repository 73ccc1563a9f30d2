/*
 * A bare View that only carries the slot rect it was built with, stored as given.
 */
package defaultpackage;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

/**
 * A piece's tag: the slot it fills, in the collage's coordinates.
 */
public class SlotTag extends View {

    public final RectF slotRect;

    public SlotTag(Context context, RectF slotRect) {
        super(context);
        this.slotRect = slotRect;
    }
}
