/*
 * Renders an activity's window to a PNG file from the command line, run as a Robolectric test.
 */
package defaultpackage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the activity named by -Dactivity under Robolectric, with the photo files named by
 * -Dphotos (comma-separated), lets it lay out and writes what its window shows to -Dout.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The cast is unchecked, so a named class that is not an Activity fails later, in
        // buildActivity, not at this line.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                System.getProperty("activity", "com.milavia.photo.template.view.collage.CollageActivity"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        String photos = System.getProperty("photos", "");
        if (!photos.isEmpty()) {
            // The list is split on commas without trimming, so spaces stay part of each name; when
            // the property is empty the extra is left off entirely.
            intent.putExtra("photos", photos.split(","));
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work queued during setup before the window is drawn, so the picture shows the
        // activity after it has settled.
        shadowOf(getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view was never laid out to a nonzero size.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("out", "screen.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect; the try block closes the
            // file even if compressing fails.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
