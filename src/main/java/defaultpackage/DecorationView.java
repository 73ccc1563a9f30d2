/*
 * Draws a white frame around a decoration, with a delete icon at the frame's top-left corner and a
 * scale icon at its bottom-right corner. The two bitmaps and the stroke paint are shared by every
 * instance. initDecorationView must run once, with non-null arguments, before any view is
 * constructed, or each constructor throws. Nothing is drawn until an owner is set, and the owner's
 * deleteHidden flag decides whether the delete icon appears.
 */
package defaultpackage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;

import com.milavia.photo.R;

public class DecorationView extends View {

    protected DecorationOwner owner;

    private static final int STROKE_WIDTH=2;

    /**
     * Shared by all instances and configured once in initDecorationView.
     */
    private static Paint paint =new Paint();

    private static Bitmap deleteBitmap;

    private static Bitmap scaleBitmap;

    private static boolean initialized=false;

    /**
     * Returns without loading anything on null arguments or on a call after a successful one, so
     * the bitmaps load once per process. Until it succeeds, every constructor throws.
     */
    public static void initDecorationView(Resources resources,Context context){
        if (resources==null|| context==null||initialized){
            return;
        }
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.outHeight=84;
        options.outWidth=84;
        deleteBitmap=BitmapFactory.decodeResource(resources,R.drawable.default_decoration_delete,options);
        options.outHeight=84;
        options.outWidth=84;
        scaleBitmap=BitmapFactory.decodeResource(resources,R.drawable.default_decoration_scale,options);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(STROKE_WIDTH);
        initialized=true;
    }
    public DecorationView(Context context) {
        super(context);
        if (!initialized){
            throw new RuntimeException("need call initDecorationView");
        }
    }

    public DecorationView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        if (!initialized){
            throw new RuntimeException("need call initDecorationView");
        }
    }

    public DecorationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!initialized){
            throw new RuntimeException("need call initDecorationView");
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DecorationView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!initialized){
            throw new RuntimeException("need call initDecorationView");
        }
    }

    public void setOwner(DecorationOwner owner){
        this.owner=owner;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (owner==null){
            return;
        }
        canvas.save();
        // Inset by 42, half of the 84-pixel icon size, so each icon square is centred on a frame
        // corner. For example, the delete icon covers 0 to 84 and is centred on the frame's
        // top-left at (42,42).
        canvas.drawRect(new Rect(42,42,getWidth()-42,getHeight()-42),paint);
        // Adds anti-aliasing and bitmap filtering to the draws that follow, smoothing the icons as
        // they are scaled from their decoded size to 84 by 84.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
        if(deleteBitmap !=null&& !owner.deleteHidden){
            canvas.drawBitmap(deleteBitmap,new Rect(0,0,deleteBitmap.getWidth(),deleteBitmap.getHeight())
                    ,new Rect(0,0,84,84),paint);
        }
        // The scale icon is drawn whenever it loaded, whatever the owner says. It fills the last
        // 84 pixels in each direction, centred on the frame's bottom-right corner.
        if (scaleBitmap !=null){
            canvas.drawBitmap(scaleBitmap,new Rect(0,0,scaleBitmap.getWidth(),scaleBitmap.getHeight())
                    ,new Rect(getWidth()-84,getHeight()-84,getWidth(),getHeight()),paint);
        }
        canvas.restore();
    }
}
