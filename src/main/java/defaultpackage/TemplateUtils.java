/*
 * Turns a template folder's template.json into what the collage needs: a LayoutProvider of piece
 * rects, mask file names, and decoded mask or background bitmaps. Every lookup goes through
 * readTemplate, which parses each folder's JSON once and keeps it in a static map shared by all
 * callers. Asset and parse failures surface as IllegalStateException carrying the failing path or
 * package name.
 */
package defaultpackage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

import com.milavia.photo.template.bean.MagazineBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a template from its asset folder (the bean's package): template.json gives its name, its
 * pieces' rects, a mask image per piece and an optional background, each a file in that folder.
 */
public final class TemplateUtils {

    /**
     * Parsed templates keyed by package name; entries are never removed, and every caller gets the
     * same JSONObject.
     */
    private static final Map<String, JSONObject> templates = new HashMap<>();

    public static LayoutProvider createLayoutProvider(Context context, MagazineBean magazine) {
        try {
            JSONArray pieces = readTemplate(context, magazine.getPackageName()).getJSONArray("pieces");
            RectF[] rects = new RectF[pieces.length()];
            for (int i = 0; i < rects.length; i++) {
                // Each piece is an array of four numbers read as left, top, right, bottom, so [0,
                // 0, 0.5, 1] is the canvas's left half.
                JSONArray rect = pieces.getJSONArray(i);
                rects[i] = new RectF((float) rect.getDouble(0), (float) rect.getDouble(1),
                        (float) rect.getDouble(2), (float) rect.getDouble(3));
            }
            return new LayoutProvider(rects);
        } catch (JSONException e) {
            throw new IllegalStateException(magazine.getPackageName(), e);
        }
    }

    /**
     * The mask of each piece, in piece order. A template may list fewer masks than pieces.
     */
    public static String[] getImagePaths(Context context, MagazineBean magazine) {
        JSONArray masks = readTemplate(context, magazine.getPackageName()).optJSONArray("masks");
        // With no masks array the result is empty, and its length follows the masks array, so
        // pieces past its end get no path.
        String[] paths = new String[masks == null ? 0 : masks.length()];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = masks.optString(i);
        }
        return paths;
    }

    public static Bitmap loadBitmap(Context context, MagazineBean magazine, String path) {
        try (InputStream in = context.getAssets().open(magazine.getPackageName() + "/" + path)) {
            // Returns whatever decodeStream gives, which is null for data it cannot decode; the
            // stream is closed either way.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    public static boolean hasBackground(Context context, MagazineBean magazine) {
        // True whenever the key exists, whatever its value.
        return readTemplate(context, magazine.getPackageName()).has("background");
    }

    public static Bitmap loadBackgroundBitmap(Context context, MagazineBean magazine) {
        return loadBitmap(context, magazine,
                readTemplate(context, magazine.getPackageName()).optString("background"));
    }

    /**
     * A template's data, read from its folder once: every call of setTemplate and layoutPieces
     * asks for it again.
     */
    static synchronized JSONObject readTemplate(Context context, String packageName) {
        JSONObject template = templates.get(packageName);
        // The lookup and fill both run under the class lock, so concurrent first reads of one
        // package parse it only once.
        if (template == null) {
            try {
                template = new JSONObject(readAsset(context, packageName + "/template.json"));
            } catch (JSONException e) {
                throw new IllegalStateException(packageName, e);
            }
            templates.put(packageName, template);
        }
        return template;
    }

    static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read signals the end of the stream with -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The whole byte buffer is decoded at once, so a multi-byte character split across two
            // reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }
}
