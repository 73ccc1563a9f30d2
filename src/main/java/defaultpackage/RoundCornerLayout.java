/*
 * Lays out children in a square whose side is the width it is given, and cuts the four corners of
 * their rendering to quarter circles of a configurable radius. Children are drawn into an
 * offscreen layer, and each corner's wedge outside the arc is painted with an erasing mode. The
 * layer is then composited back. A radius of zero, the value when the attribute or the whole
 * attribute set is absent, leaves the corners square.
 */
package defaultpackage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.milavia.photo.R;

/**
 * 圆角layout
 */

public class RoundCornerLayout extends RelativeLayout {

    private float cornerRadius;//控件的圆角矩度

    private Paint cornerPaint;

    private Paint layerPaint;

    public RoundCornerLayout(Context context) {
        this(context,null);
    }

    public RoundCornerLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public RoundCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(attrs);

    }
    /**
     * 初始化paint
     */
    private void initPaints(AttributeSet attrs) {
        if (attrs!=null){
            TypedArray array=getContext().
                    obtainStyledAttributes(attrs,R.styleable.RoundCornerLayout);
            // Resolved to pixels; zero when the attribute is not set.
            cornerRadius=array.getDimension(R.styleable.RoundCornerLayout_cornerRadius,0);
            array.recycle();
        }
        cornerPaint=new Paint();
        cornerPaint.setColor(Color.WHITE);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setStyle(Paint.Style.FILL);
        // DST_OUT clears the destination wherever this fill lands, so each painted wedge becomes
        // transparent; only the colour's alpha matters.
        cornerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        layerPaint=new Paint();
        // Plain compositing, used when the offscreen layer is merged back.
        layerPaint.setXfermode(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is forced to equal the width, making the layout square whatever height its
        // parent offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        //create a new layer that we will render our content and xfermode too
        canvas.saveLayer(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), layerPaint, Canvas.ALL_SAVE_FLAG);
        // Children render into the layer first, so the corner erasing below affects only their
        // pixels and not content beneath this view. The layout's own background is drawn earlier
        // by draw and is not clipped.
        super.dispatchDraw(canvas);

        drawTopLeftCorner(canvas);
        drawTopRightCorner(canvas);
        drawBottomLeftCorner(canvas);
        drawBottomRightCorner(canvas);
        // Restoring composites the layer, with its transparent corners, onto the canvas.
        canvas.restore();
    }

    private void drawTopLeftCorner(Canvas canvas) {
        if (cornerRadius > 0) {
            // The wedge runs from (0,r) to the corner, then to (r,0), then along the arc of the
            // circle in the box (0,0,2r,2r). The arc starts at its top point at -90° and sweeps
            // -90° to its left point. With r=20 the arc joins (20,0) to (0,20), and close seals
            // the shape.
            final Path cornerPath = new Path();
            cornerPath.moveTo(0, cornerRadius);
            cornerPath.lineTo(0, 0);
            cornerPath.lineTo(cornerRadius, 0);
            cornerPath.arcTo(new RectF(0, 0, 2 * cornerRadius, 2 * cornerRadius), -90, -90);
            cornerPath.close();
            canvas.drawPath(cornerPath, cornerPaint);
        }
    }

    private void drawTopRightCorner(Canvas canvas) {
        if (cornerRadius > 0) {
            int width = getWidth();
            final Path cornerPath = new Path();
            cornerPath.moveTo(width - cornerRadius, 0);//top left
            cornerPath.lineTo(width, 0);//top right
            cornerPath.lineTo(width, cornerRadius);//bottom right
            // The arc starts at 0°, the right point (width, r) where the line ended, and sweeps
            // -90° to the top point (width-r, 0), where the path began.
            cornerPath.arcTo(new RectF(width - 2 * cornerRadius, 0, width, 2 * cornerRadius), 0, -90);
            cornerPath.close();
            canvas.drawPath(cornerPath, cornerPaint);
        }
    }

    private void drawBottomLeftCorner(Canvas canvas) {
        if (cornerRadius > 0) {
            int height = getHeight();
            final Path cornerPath = new Path();
            cornerPath.moveTo(0, height - cornerRadius);//top left
            cornerPath.lineTo(0, height);//bottom left
            cornerPath.lineTo(cornerRadius, height);//bottom right
            // The arc starts at 90°, the bottom point (r, height), and sweeps to 180°, the left
            // point (0, height-r).
            cornerPath.arcTo(new RectF(0, height - 2 * cornerRadius, 2 * cornerRadius, height), 90, 90);
            cornerPath.close();
            canvas.drawPath(cornerPath, cornerPaint);
        }
    }

    private void drawBottomRightCorner(Canvas canvas) {
        if (cornerRadius > 0) {
            int height = getHeight();
            int width = getWidth();
            final Path cornerPath = new Path();
            cornerPath.moveTo(width - cornerRadius, height);//bottom left
            cornerPath.lineTo(width, height);//bottom right
            cornerPath.lineTo(width, height - cornerRadius);//top right
            // The arc starts at 0°, (width, height-r), and sweeps 90° to the bottom point
            // (width-r, height), back where the path began.
            cornerPath.arcTo(new RectF(width - 2 * cornerRadius, height - 2 * cornerRadius, width, height), 0, 90);
            cornerPath.close();
            canvas.drawPath(cornerPath, cornerPaint);
        }
    }
}
