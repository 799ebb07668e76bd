/*
 * Holds one photo's drawable and its placement: load fetches the drawable and resets the placement
 * around a given centre, setPos copies the placement from a Transformer during a gesture, draw
 * paints it, and containsPoint tests a point against the turned, scaled bounds. load must run
 * before draw, which uses the drawable.
 */
package com.welsato.moviestyle.photoeditor.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.welsato.moviestyle.photoeditor.touch.TouchDispatcher.Transformer;

/**
 * A photo from a drawable resource, drawn at its centre, scales and angle in radians.
 */
public class PhotoItem {

    private final int resId;

    private Drawable drawable;

    private int width, height;

    private float centerX, centerY, scaleX, scaleY, angle;

    public PhotoItem(int resId) {
        this.resId = resId;
    }

    public void load(Context context, float x, float y) {
        drawable = context.getDrawable(resId);
        width = drawable.getIntrinsicWidth();
        height = drawable.getIntrinsicHeight();
        // Bounds are centred on the origin so that draw's translate puts the photo's middle at
        // (centerX, centerY). The right and bottom edges take the odd pixel, so a width of 41
        // spans -20 to 21.
        drawable.setBounds(-width / 2, -height / 2, width - width / 2, height - height / 2);
        centerX = x;
        centerY = y;
        scaleX = scaleY = 1;
        angle = 0;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // Canvas.rotate takes degrees, while angle is kept in radians.
        canvas.rotate((float) Math.toDegrees(angle));
        // Scaling after the rotate stretches along the photo's own turned axes, matching how
        // containsPoint measures them.
        canvas.scale(scaleX, scaleY);
        drawable.draw(canvas);
        canvas.restore();
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public float getAngle() {
        return angle;
    }

    public boolean setPos(Transformer t) {
        centerX = t.centerX;
        centerY = t.centerY;
        // When both flags are on, the xy scales below overwrite this uniform scale.
        if (t.uniformScaleOn)
            scaleX = scaleY = t.scale;
        if (t.xyScaleOn) {
            scaleX = t.scaleX;
            scaleY = t.scaleY;
        }
        if (t.rotationOn)
            angle = t.angle;
        return true;
    }

    public boolean containsPoint(float x, float y) {
        // Turns the point back by the angle, into the photo's own unrotated frame.
        double dx = x - centerX, dy = y - centerY, cos = Math.cos(angle), sin = Math.sin(angle);
        // At angle π/2, cos is 0 and sin is 1, so a point 25 px right of the centre gives local x
        // 0 and local y -25. It is then checked against half the scaled height.
        return Math.abs(dx * cos + dy * sin) <= width * scaleX / 2
                && Math.abs(dy * cos - dx * sin) <= height * scaleY / 2;
    }
}
