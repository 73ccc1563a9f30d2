/*
 * Builds a collage view in code and fills it from the intent. It decodes each path into a bitmap,
 * hands the list to the collage, then applies the first template the template manager returns for
 * that photo count. Of the collage callbacks it implements, only the end of a drag acts, by
 * resetting every piece; the rest do nothing.
 */
package com.milavia.photo.template.view.collage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.milavia.photo.template.bean.MagazineBean;

import defaultpackage.CollageListener;
import defaultpackage.CollagePieceView;
import defaultpackage.TemplateManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lays the photos named in its intent (EXTRA_PHOTOS, image file paths) out in the
 * first square template for that many photos.
 */
public class CollageActivity extends Activity implements CollageListener {

    public static final String EXTRA_PHOTOS = "photos";

    private MagazineCollageRelativeLayout collage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code rather than inflated, so it needs no layout resource.
        collage = new MagazineCollageRelativeLayout(this);
        setContentView(collage);
        String[] paths = getIntent().getStringArrayExtra(EXTRA_PHOTOS);
        // With no photos in the intent, the activity shows the empty collage and stops here.
        if (paths == null) {
            return;
        }
        ArrayList<Bitmap> photos = new ArrayList<>();
        for (String path : paths) {
            // One full-size bitmap per path, in the intent's order.
            photos.add(BitmapFactory.decodeFile(path));
        }
        collage.setBitmaps(photos);
        List<MagazineBean> templates = TemplateManager.getInstance().getBeansForCount(photos.size(), false);
        // Nothing is laid out when the manager has no template for that count.
        if (!templates.isEmpty()) {
            collage.setTemplate(1.0f, 0, null, templates.get(0));
        }
    }

    public void refreshCollage() {
        // Only redraws the collage view.
        collage.invalidate();
    }

    @Override
    public void onPieceTapped(CollagePieceView piece) {
    }

    @Override
    public void onCollageChanged() {
    }

    @Override
    public void onPieceDragStart(View source, CollagePieceView piece, float x, float y) {
    }

    @Override
    public void onPieceDragMove(View source, CollagePieceView piece, float x, float y, float offsetX, float offsetY) {
    }

    @Override
    public void onDragMoved(float x, float y) {
    }

    @Override
    public void onDragEnded() {
        collage.resetAllPieces();
    }

    @Override
    public void onSwapCommitted() {
    }
}
