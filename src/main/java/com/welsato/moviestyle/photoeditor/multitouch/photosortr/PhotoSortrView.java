/*
 * Shows a stack of PhotoItems that the user drags, scales and rotates with multi-touch, and
 * double-tap deletes. Touches go to a TouchDispatcher, which calls back pickItem, bringToFront,
 * applyTransform and transformItem. Those callbacks copy the latest touch into the shared
 * touchPoint, reorder items and redraw. The list order is the stacking order: onDraw paints from
 * first to last, and findItemAt searches from last to first, so the topmost photo is hit first.
 */
package com.welsato.moviestyle.photoeditor.multitouch.photosortr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welsato.moviestyle.photoeditor.touch.TouchDispatcher;
import com.welsato.moviestyle.photoeditor.touch.TouchDispatcher.TouchCallback;
import com.welsato.moviestyle.photoeditor.touch.TouchDispatcher.TouchPoint;
import com.welsato.moviestyle.photoeditor.touch.TouchDispatcher.Transformer;
import com.welsato.moviestyle.photoeditor.touch.PhotoItem;

import java.util.ArrayList;

public class PhotoSortrView extends View implements TouchCallback {

    public ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();

    private TouchDispatcher<PhotoItem> touchDispatcher = new TouchDispatcher<PhotoItem>(this);

    TouchPoint touchPoint = new TouchPoint();

    /**
     * True while bringToFront was last given a real item; onDraw then draws the touch markers.
     */
    private boolean selecting = false;

    /**
     * Selects which transforms applyTransform enables; it cycles through 0, 1 and 2 and starts at
     * 1.
     */
    private int mode = 1;

    private Paint linePaint = new Paint();

    private int canvasWidth, canvasHeight;

    GestureDetector gestureDetector;

    public final void cycleMode() {
        // Mode 0 gives uniform scale only, 1 uniform scale plus rotation, 2 separate X/Y scale
        // without rotation.
        mode = (mode + 1) % 3;
        invalidate();
    }

    public PhotoSortrView(Context context) {
        this(context, null);
    }

    public PhotoSortrView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
        // Only this constructor creates the gesture detector used by onTouchEvent.
        gestureDetector = new GestureDetector(context, new DoubleTapListener());

    }

    private final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }
    }

    public PhotoSortrView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        Resources resources = context.getResources();

        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(5f);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);

        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Canvas size is taken from the display metrics, not the view, so it doesn't depend on
        // layout. The longer screen side becomes the width in landscape and the height in
        // portrait.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            canvasWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
            canvasHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        else {
            canvasWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
            canvasHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        }
    }

    public final void setPhotos(Context context, ArrayList<PhotoItem> photoItems) {
        this.items = photoItems;

        Log.d("PhotoSortrView", "Width: " + getWidth());
        Log.d("PhotoSortrView", "Height: " + getHeight());

        // A single photo goes to the center, several are scattered at random
        int size = items.size();
        if (size == 1) {
            items.get(0).load(context, canvasWidth / 2, canvasHeight / 2);
        }
        else {
            for (int i = 0; i < size; i++) {
                // Keeps each centre at least 100 px from every edge: on a 1080 px wide canvas, x
                // falls between 100 and 980.
                float x = 100.0f + (float) (Math.random() * (canvasWidth - 200.0f));
                float y = 100.0f + (float) (Math.random() * (canvasHeight - 200.0f));
                items.get(i).load(context, x, y);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = items.size();
        for (int i = 0; i < size; i++)
            items.get(i).draw(canvas);

        // Markers show up to two pointers: a circle whose radius grows with pressure (pressure 0.5
        // gives 50 + 40 = 90 px) and, for two fingers, a line joining them.
        if (selecting && touchPoint.isDown()) {
            float[] x = touchPoint.getXs(), y = touchPoint.getYs(), pressure = touchPoint.getPressures();
            int pointerCount = Math.min(touchPoint.getPointCount(), 2);

            for (int i = 0; i < pointerCount; i++)
                canvas.drawCircle(x[i], y[i], 50 + pressure[i] * 80, linePaint);

            if (pointerCount == 2)
                canvas.drawLine(x[0], y[0], x[1], y[1], linePaint);
        }
    }

    @Override
    public final Object pickItem(TouchPoint touchPoint) {
        return findItemAt(touchPoint);
    }

    @Override
    public final void bringToFront(Object obj, TouchPoint touchPoint) {
        PhotoItem item = (PhotoItem) obj;
        this.touchPoint.set(touchPoint);
        // A null item means the touch missed every photo, which turns the markers off.
        selecting = item != null;
        if (item != null) {
            // Moving the item to the end of the list puts it on top: it is drawn last and found
            // first by findItemAt.
            items.remove(item);
            items.add(item);
        }
        invalidate();
    }

    @Override
    public final void applyTransform(Object obj, Transformer t) {
        PhotoItem item = (PhotoItem) obj;
        // Feeds the item's current centre, average scale, separate X/Y scales and angle, with
        // flags set from the mode bits: bit 2 picks separate X/Y scaling over uniform scaling, and
        // bit 1 turns rotation on.
        t.set(item.getCenterX(), item.getCenterY(),
                (mode & 2) == 0, (item.getScaleX() + item.getScaleY()) / 2.0f,
                (mode & 2) != 0, item.getScaleX(), item.getScaleY(),
                (mode & 1) != 0, item.getAngle());
    }

    @Override
    public final boolean transformItem(Object obj, Transformer t,
            TouchPoint touchPoint) {
        PhotoItem item = (PhotoItem) obj;
        this.touchPoint.set(touchPoint);
        boolean transformed = item.setPos(t);
        // Redraws only when setPos reports that the item accepted the new position.
        if (transformed)
            invalidate();

        return transformed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A detected double tap with at least one photo opens a delete prompt; the event is still
        // passed to the dispatcher below either way.
        if (gestureDetector.onTouchEvent(event) && items.size() > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

            alertDialogBuilder.setTitle("Delete");
            alertDialogBuilder
                    .setMessage(
                            "Are you sure you want to delete")
                    .setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletes the photo under the touch point stored at the time Yes is
                            // pressed, not necessarily at the double tap. If no photo is there,
                            // findItemAt gives null and nothing is removed.
                            items.remove(findItemAt(touchPoint));
                            invalidate();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            alertDialogBuilder.create().show();
        }

        return touchDispatcher.onTouchEvent(event);
    }

    public final PhotoItem findItemAt(TouchPoint touchPoint) {
        float x = touchPoint.getX(), y = touchPoint.getY();

        // Scanning from the end returns the topmost photo when several overlap the point.
        for (int i = items.size() - 1; i >= 0; i--) {
            PhotoItem found = items.get(i);
            if (found.containsPoint(x, y))
                return found;
        }

        return null;
    }
}
