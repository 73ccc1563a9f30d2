/*
 * Robolectric tests that drive the collage screen end to end. Each test starts a recording
 * subclass of CollageActivity with one to three solid-colored PNG photos, idles the main looper,
 * and then takes the MagazineCollageRelativeLayout from the content view. Helpers build
 * multi-pointer MotionEvents, dispatch them to the collage and advance the looper clock, so taps,
 * drags, pinches and long holds run through the real touch handling. Results are read from the
 * pieces' bitmaps and matrices, the callbacks the activity recorded, and pixels of the collage
 * drawn into a bitmap.
 */
package com.milavia.photo.template.view.collage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import defaultpackage.BackgroundView;
import defaultpackage.CollagePieceView;
import defaultpackage.TemplateManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollageTest {

    /**
     * Photo i is filled with COLORS[i], so a pixel's color names the photo shown there; start can
     * make at most three photos.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    /**
     * The color the two-photo template's frame draws at the canvas edges.
     */
    private static final int FRAME = Color.rgb(200, 160, 64);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** CollageActivity as the app starts it, noting what the collage tells it. */
    public static class RecordingActivity extends CollageActivity {
        /**
         * Holds callback names in arrival order. Only onDragEnded passes on to CollageActivity, so
         * the other callbacks are recorded without the activity's own reaction.
         */
        final List<String> told = new ArrayList<>();

        @Override
        public void onPieceTapped(CollagePieceView piece) {
            told.add("tapped");
        }

        @Override
        public void onCollageChanged() {
            told.add("changed");
        }

        @Override
        public void onDragEnded() {
            told.add("dragEnded");
            super.onDragEnded();
        }

        @Override
        public void onSwapCommitted() {
            told.add("swapped");
        }
    }

    private RecordingActivity activity;

    private MagazineCollageRelativeLayout collage;

    private void start(int photos) throws Exception {
        String[] paths = new String[photos];
        for (int i = 0; i < photos; i++) {
            // Photo i is 40 + 20i pixels wide and 60 high, so the photos are 40, 60 and 80 wide.
            Bitmap photo = Bitmap.createBitmap(40 + 20 * i, 60, Bitmap.Config.ARGB_8888);
            photo.eraseColor(COLORS[i]);
            File file = folder.newFile(i + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths[i] = file.getPath();
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordingActivity.class)
                .putExtra(CollageActivity.EXTRA_PHOTOS, paths);
        // setup runs the activity through create, start and resume; idling then runs the tasks
        // those steps posted before the collage is read.
        activity = Robolectric.buildActivity(RecordingActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        // Children are the pieces in slot order, followed by any background view, which piece(i)
        // relies on.
        collage = (MagazineCollageRelativeLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private CollagePieceView piece(int i) {
        return (CollagePieceView) collage.getChildAt(i);
    }

    private int colorAt(Bitmap drawn, float x, float y) {
        // The casts truncate, so a slot's centre picks the pixel at its floor.
        return drawn.getPixel((int) x, (int) y);
    }

    private Bitmap draw() {
        // Draws the whole collage, frame included, at its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(collage.getWidth(), collage.getHeight(), Bitmap.Config.ARGB_8888);
        collage.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Set by each ACTION_DOWN and reused by the gesture's later events, since a gesture's events
     * share one down time.
     */
    private long downTime;

    private void touch(int action, float... xy) {
        // xy holds x, y pairs, one per pointer, and each pointer's id equals its index.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // The trailing arguments set meta and button state to 0, both precisions to 1, and device,
        // edge flags, source and flags to 0.
        collage.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Every event advances the looper clock by 20 ms, so callbacks posted with a delay come
        // due as they would during a real gesture.
        wait(20);
    }

    private void wait(int millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // A further 500 ms runs tasks delayed up to that long before the test goes on.
        wait(500);
    }

    /** Presses at from, moves in steps to to and lifts there. */
    private void drag(RectF from, RectF to, int holdMillis) {
        touch(MotionEvent.ACTION_DOWN, from.centerX(), from.centerY());
        wait(holdMillis);
        for (int step = 1; step <= 10; step++) {
            // Each move is a linear step: going from x 100 to x 300, step 5 lands at 200.
            touch(MotionEvent.ACTION_MOVE, from.centerX() + (to.centerX() - from.centerX()) * step / 10,
                    from.centerY() + (to.centerY() - from.centerY()) * step / 10);
        }
        touch(MotionEvent.ACTION_UP, to.centerX(), to.centerY());
    }

    @Test
    public void startsWithTheTemplateForTwoPhotosUnderItsFrame() throws Exception {
        start(2);
        RectF canvas = collage.getCanvasRect();
        assertEquals(canvas.width(), canvas.height(), 0.5f);
        assertEquals(collage.getWidth(), canvas.width(), 0.5f);
        // Two pieces plus the background view, which comes last so the frame is drawn over the
        // photos.
        assertEquals(3, collage.getChildCount());
        assertTrue(collage.getChildAt(2) instanceof BackgroundView);
        assertEquals(new RectF(canvas.left, canvas.top, canvas.centerX(), canvas.bottom), piece(0).bounds);
        // The key is the template's name after a fixed prefix.
        assertEquals("template_Side by side", collage.getTemplateKey());

        Bitmap drawn = draw();
        RectF right = piece(1).bounds;
        assertEquals(Color.RED, colorAt(drawn, piece(0).bounds.centerX(), piece(0).bounds.centerY()));
        assertEquals(Color.GREEN, colorAt(drawn, right.centerX(), right.centerY()));
        // The right piece's mask is an ellipse: its slot's corner shows no photo.
        assertEquals(0, Color.alpha(colorAt(drawn, right.left + 25, right.top + 25)));
        // Two pixels in from the canvas's left edge, the frame shows instead of a photo.
        assertEquals(FRAME, colorAt(drawn, canvas.left + 2, canvas.centerY()));
    }

    @Test
    public void threePhotosTakeTheTemplateWithoutFrameAndAPieceWithoutMaskShowsWhole() throws Exception {
        start(3);
        // All three children are pieces, because this template adds no background view.
        assertEquals(3, collage.getChildCount());
        assertEquals("template_One over two", collage.getTemplateKey());
        Bitmap drawn = draw();
        for (int i = 0; i < 3; i++) {
            RectF slot = piece(i).bounds;
            assertEquals(COLORS[i], colorAt(drawn, slot.centerX(), slot.centerY()));
        }
        RectF unmasked = piece(2).bounds;
        // The pixel just inside the corner is still blue, because piece 2 draws its whole photo.
        assertEquals(Color.BLUE, colorAt(drawn, unmasked.left + 1, unmasked.top + 1));
    }

    @Test
    public void tapSelectsThenNextTapClearsAndATapOutsideChangesTheCollage() throws Exception {
        start(2);
        RectF slot = piece(1).bounds;
        tap(slot.centerX(), slot.centerY());
        assertSame(piece(1).getBitmap(), collage.getSelectedBitmap());
        // Selecting a piece tells the activity once.
        assertEquals(Arrays.asList("tapped"), activity.told);

        tap(slot.centerX(), slot.centerY());
        // A second tap on the selected piece clears the selection with no callback, as the list
        // further down shows.
        assertNull(collage.getSelectedBitmap());

        // This tap selects nothing and is reported as a change rather than a tap.
        tap(10, collage.getHeight() - 10);
        assertEquals(Arrays.asList("tapped", "changed"), activity.told);

        // Once touch is locked, taps neither select a piece nor reach the activity.
        collage.setTouchLocked(true);
        tap(slot.centerX(), slot.centerY());
        assertNull(collage.getSelectedBitmap());
        assertEquals(2, activity.told.size());
    }

    @Test
    public void dragOntoAnotherSlotSwapsAndLiftingElsewhereSwapsNothing() throws Exception {
        start(2);
        Bitmap red = piece(0).getBitmap(), green = piece(1).getBitmap();
        // The collage receives this same list object and reorders it when a swap happens.
        ArrayList<Bitmap> list = new ArrayList<>(Arrays.asList(red, green));
        collage.setBitmaps(list);

        // Pressing and moving straight away drags the photo; lifting over the other slot swaps the
        // two and reports only the swap.
        drag(piece(0).bounds, piece(1).bounds, 0);
        assertSame(green, piece(0).getBitmap());
        assertSame(red, piece(1).getBitmap());
        assertEquals(Arrays.asList(green, red), list);
        assertEquals(Arrays.asList("swapped"), activity.told);

        // Held first, then dragged below the canvas: nothing swaps.
        RectF below = new RectF(0, collage.getHeight() - 20, 40, collage.getHeight());
        // This drag is held for a second first, then lifted below the pieces: it reports the
        // drag's end and swaps nothing.
        drag(piece(1).bounds, below, 1000);
        assertSame(red, piece(1).getBitmap());
        assertEquals(Arrays.asList("swapped", "dragEnded"), activity.told);
        assertFalse(piece(0).isDragActive() || piece(1).isDragActive());
        // Every photo is back in its slot, unshifted.
        Bitmap drawn = draw();
        // Thirty pixels in from its left edge the left slot shows green again, so no drag offset
        // remains.
        assertEquals(Color.GREEN, colorAt(drawn, piece(0).bounds.left + 30, piece(0).bounds.centerY()));

        // That drag crossed the left slot; a later swap-mode tap on no slot still swaps nothing.
        tap(piece(1).bounds.centerX(), piece(1).bounds.centerY());
        collage.enterSwapMode();
        tap(below.centerX(), below.centerY());
        assertSame(red, piece(1).getBitmap());
        assertSame(green, piece(0).getBitmap());
    }

    @Test
    public void swapModeSwapsTheSelectedPieceWithTheTappedOne() throws Exception {
        start(2);
        Bitmap red = piece(0).getBitmap(), green = piece(1).getBitmap();
        tap(piece(0).bounds.centerX(), piece(0).bounds.centerY());
        collage.enterSwapMode();
        // Near the top of the right slot: the canvas starts below the layout's top.
        tap(piece(1).bounds.centerX(), piece(1).bounds.top + 5);
        assertSame(green, piece(0).getBitmap());
        assertSame(red, piece(1).getBitmap());
    }

    @Test
    public void clearingEmptiesEveryPieceUnderTheFrameAndANullListChangesNothing() throws Exception {
        start(2);
        Bitmap red = piece(0).getBitmap();
        collage.setBitmaps(null);
        assertSame(red, piece(0).getBitmap());
        collage.clearBitmaps();
        assertNull(piece(0).getBitmap());
        assertNull(piece(1).getBitmap());
    }

    @Test
    public void twoFingersZoomAndRotateThePhotoUnderThem() throws Exception {
        start(2);
        RectF slot = piece(0).bounds;
        Matrix before = piece(0).getBitmapSrcRect();
        Matrix other = piece(1).getBitmapSrcRect();
        float cx = slot.centerX(), cy = slot.centerY();
        // The first finger is 20 px left of centre and the second 20 px right, so they start 40 px
        // apart and level.
        touch(MotionEvent.ACTION_DOWN, cx - 20, cy);
        // The pointer-down action carries the new pointer's index, 1, in its pointer-index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 20, cy, cx + 20, cy);
        touch(MotionEvent.ACTION_MOVE, cx - 20, cy, cx + 20, cy);
        // Twice as far apart, turned a quarter.
        touch(MotionEvent.ACTION_MOVE, cx, cy - 40, cx, cy + 40);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - 40, cx, cy + 40);
        touch(MotionEvent.ACTION_UP, cx, cy - 40);

        float[] unit = {1, 0};
        Matrix after = piece(0).getBitmapSrcRect();
        // mapRadius(1) reads the matrix's scale; the fingers went from 40 to 80 px apart, so the
        // scale doubles.
        assertEquals(2 * before.mapRadius(1), after.mapRadius(1), 0.01f);
        before.mapVectors(unit);
        float[] turned = {1, 0};
        // mapVectors ignores translation, so comparing the mapped x axis before and after isolates
        // the rotation.
        after.mapVectors(turned);
        assertEquals(90, Math.toDegrees(Math.atan2(turned[1], turned[0]) - Math.atan2(unit[1], unit[0])), 0.5);
        // The right piece's matrix is unchanged, so only the piece under the fingers moved.
        assertEquals(other, piece(1).getBitmapSrcRect());
    }

    @Test
    public void selectedPieceActionsActOnTheTappedPiece() throws Exception {
        start(2);
        ArrayList<Bitmap> list = new ArrayList<>(Arrays.asList(piece(0).getBitmap(), piece(1).getBitmap()));
        collage.setBitmaps(list);
        Bitmap one = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap two = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        assertNull(collage.getSelectedBitmap());
        // With nothing selected, replacing the selection returns -1.
        assertEquals(-1, collage.replaceSelectedInList(one));

        tap(piece(1).bounds.centerX(), piece(1).bounds.centerY());
        // Rotation 1 is a quarter turn, so the mapped x axis loses its x part.
        collage.setSelectedRotation(1);
        float[] turned = {1, 0};
        piece(1).getBitmapSrcRect().mapVectors(turned);
        assertEquals(0, turned[0], 0.001f);
        // Returns the slot index it replaced, 1, and updates both the piece and the shared list.
        assertEquals(1, collage.replaceBitmap(list.get(1), one));
        assertSame(one, piece(1).getBitmap());
        assertSame(one, list.get(1));
        // Replacing the selection also clears it, as the last assertion shows.
        assertEquals(1, collage.replaceSelectedInList(two));
        assertSame(two, piece(1).getBitmap());
        assertEquals(Arrays.asList(piece(0).getBitmap(), two), list);
        assertNull(collage.getSelectedBitmap());
    }

    @Test
    public void snapshotHoldsEveryPieceThroughItsMaskUnderTheFrame() throws Exception {
        start(2);
        Bitmap snapshot = collage.getSnapshot();
        assertEquals(collage.getSnapshotSize(false).width(), snapshot.getWidth());
        // The snapshot is square, so at mid height a quarter and three quarters of the way across
        // fall in the left and right slots.
        int size = snapshot.getWidth();
        assertEquals(size, snapshot.getHeight());
        assertEquals(Color.RED, snapshot.getPixel(size / 4, size / 2));
        assertEquals(Color.GREEN, snapshot.getPixel(3 * size / 4, size / 2));
        // Just right of the centre line near the top lies in the right slot's corner, outside its
        // elliptical mask.
        assertEquals(0, Color.alpha(snapshot.getPixel(size / 2 + 8, size / 8)));
        assertEquals(FRAME, snapshot.getPixel(1, size / 2));
        assertEquals(FRAME, snapshot.getPixel(size - 2, size / 2));
    }

    @Test
    public void onePhotoFillsEverySlotOfANewTemplate() throws Exception {
        start(2);
        int[] told = new int[2];
        // Records the last size the collage reports through its listener.
        collage.setSizeListener((w, h) -> { told[0] = w; told[1] = h; });
        Bitmap red = piece(0).getBitmap();
        // A single photo for two slots fills both slots with it.
        collage.updateBitmaps(new ArrayList<>(Arrays.asList(red)));
        assertSame(red, piece(1).getBitmap());

        // Switches to the first template that takes three photos; the single photo then fills all
        // three new slots.
        collage.setTemplate(1.0f, 1, null, TemplateManager.getInstance().getBeansForCount(3, false).get(0));
        shadowOf(getMainLooper()).idle();
        assertEquals(3, collage.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertSame(red, piece(i).getBitmap());
        }

        // A layout pass at 200 by 100 reports exactly that size to the listener.
        collage.layout(0, 0, 200, 100);
        assertArrayEquals(new int[]{200, 100}, told);
    }
}
