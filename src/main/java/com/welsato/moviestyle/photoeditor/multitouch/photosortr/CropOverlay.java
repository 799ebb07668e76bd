/*
 * Draws a fixed-size crop frame centred in the view with a dashed border and fills the area around
 * it with the exterior colour. Sizes and colours come from resources once, in init(); the frame
 * and the four surrounding rectangles are computed on the first onDraw from the view's size and
 * then reused for every later draw.
 */
package com.welsato.moviestyle.photoeditor.multitouch.photosortr;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welsato.moviestyle.photoeditor.R;

public class CropOverlay extends View {

    private Rect cropRect;

    /**
     * Four rectangles that together cover everything outside cropRect: a full-width band above, a
     * strip to the left, a strip to the right and a full-width band below.
     */
    private Rect[] outerRects;

    private float cropWidth;

    private float cropHeight;

    private int borderThickness;

    private Paint borderPaint;

    private Paint exteriorPaint;

    public CropOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CropOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Resources rsrc = getContext().getResources();

        cropWidth = rsrc.getDimension(R.dimen.crop_width);
        cropHeight = rsrc.getDimension(R.dimen.crop_height);
        borderThickness = Math.round(rsrc.getDimension(R.dimen.crop_border_thickness));

        borderPaint = new Paint();
        borderPaint.setColor(rsrc.getColor(R.color.crop_border));
        borderPaint.setStyle(Paint.Style.STROKE);
        // Dash pattern is one border-thickness drawn, then twice that skipped; with a thickness of
        // 4 px that is 4 px on and 8 px off.
        borderPaint.setPathEffect(new DashPathEffect(new float[] { borderThickness,
                borderThickness * 2 }, 0));
        borderPaint.setStrokeWidth(borderThickness);

        exteriorPaint = new Paint();
        exteriorPaint.setColor(rsrc.getColor(R.color.crop_exterior));
        exteriorPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Built only on the first draw, because the view's width and height are needed; later size
        // changes do not move the frame since cropRect stays non-null.
        if (cropRect == null) {
            cropRect = new Rect();
            // Centres the frame: with a view 1080 px wide and cropWidth 600, left is 540 − 300 =
            // 240 and right is 240 + 600 = 840.
            cropRect.left = Math.round(getWidth() / 2.0f - cropWidth / 2.0f);
            cropRect.top = Math.round(getHeight() / 2.0f - cropHeight / 2.0f);
            cropRect.right = cropRect.left + Math.round(cropWidth);
            cropRect.bottom = cropRect.top + Math.round(cropHeight);

            Rect r0 = new Rect();
            r0.left = 0;
            r0.top = 0;
            r0.right = getWidth();
            r0.bottom = cropRect.top;

            // The side strips span only the frame's height, from the bottom of the top band to the
            // bottom of the frame, so they don't overlap the top and bottom bands.
            Rect r1 = new Rect();
            r1.left = 0;
            r1.top = r0.bottom;
            r1.right = cropRect.left;
            r1.bottom = cropRect.bottom;

            Rect r2 = new Rect();
            r2.left = cropRect.right;
            r2.top = r0.bottom;
            r2.right = getWidth();
            r2.bottom = cropRect.bottom;

            Rect r3 = new Rect();
            r3.top = cropRect.bottom;
            r3.left = 0;
            r3.right = getWidth();
            r3.bottom = getHeight();

            outerRects = new Rect[] { r0, r1, r2, r3 };
        }

        canvas.drawRect(cropRect, borderPaint);
        for (Rect r : outerRects) {
            canvas.drawRect(r, exteriorPaint);
        }
    }
}
