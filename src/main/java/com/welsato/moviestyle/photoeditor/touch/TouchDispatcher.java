package com.welsato.moviestyle.photoeditor.touch;

import android.view.MotionEvent;

/**
 * Turns the fingers on an item into moves, scales and turns of it through a TouchCallback: one
 * finger drags it, two pinch and turn it while their midpoint drags it.
 */
public class TouchDispatcher<T> {

    /**
     * pickItem may return null when no item is under the finger. bringToFront also gets null once
     * every finger has lifted.
     */
    public interface TouchCallback {

        Object pickItem(TouchPoint touchPoint);

        void bringToFront(Object obj, TouchPoint touchPoint);

        void applyTransform(Object obj, Transformer t);

        boolean transformItem(Object obj, Transformer t, TouchPoint touchPoint);
    }

    /** The fingers of one event; its point is the single finger, or the midpoint of two. */
    public static class TouchPoint {

        int count;

        float[] xs, ys, pressures;

        boolean down;

        /**
         * This shares the arrays rather than copying them. startPoint only stays fixed because
         * set(MotionEvent) makes new arrays for every event.
         */
        public void set(TouchPoint touchPoint) {
            count = touchPoint.count;
            xs = touchPoint.xs;
            ys = touchPoint.ys;
            pressures = touchPoint.pressures;
            down = touchPoint.down;
        }

        void set(MotionEvent event) {
            int action = event.getActionMasked(), size = event.getPointerCount();
            // The finger that lifts is left out.
            int up = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            xs = new float[size];
            ys = new float[size];
            pressures = new float[size];
            count = 0;
            for (int i = 0; i < size; i++) {
                if (i == up)
                    continue;
                xs[count] = event.getX(i);
                ys[count] = event.getY(i);
                pressures[count++] = event.getPressure(i);
            }
            // ACTION_UP still carries its one finger, so count stays 1 and getX still works. Only
            // the down flag marks the end.
            down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        }

        public boolean isDown() {
            return down;
        }

        public int getPointCount() {
            return count;
        }

        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        /**
         * Only the first two fingers count; a third one has no effect on the point.
         */
        public float getX() {
            return count > 1 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        public float getY() {
            return count > 1 ? (ys[0] + ys[1]) / 2 : ys[0];
        }
    }

    /** An item's centre, scales and angle, and which of them a pinch may change. */
    public static class Transformer {

        float centerX, centerY, scale, scaleX, scaleY, angle;

        boolean uniformScaleOn, xyScaleOn, rotationOn;

        public void set(float centerX, float centerY, boolean uniformScaleOn, float scale,
                boolean xyScaleOn, float scaleX, float scaleY, boolean rotationOn, float angle) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.uniformScaleOn = uniformScaleOn;
            this.scale = scale;
            this.xyScaleOn = xyScaleOn;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.rotationOn = rotationOn;
            this.angle = angle;
        }
    }

    private final TouchCallback callback;

    private final TouchPoint touchPoint = new TouchPoint(), startPoint = new TouchPoint();

    private final Transformer start = new Transformer(), next = new Transformer();

    private Object selected;

    public TouchDispatcher(TouchCallback callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        touchPoint.set(event);
        if (action == MotionEvent.ACTION_DOWN) {
            selected = callback.pickItem(touchPoint);
            callback.bringToFront(selected, touchPoint);
        }
        else if (!touchPoint.isDown()) {
            selected = null;
            callback.bringToFront(null, touchPoint);
        }

        // Returning true even over empty canvas still consumes ACTION_DOWN, which Android needs
        // before it sends the rest of the gesture.
        if (selected == null)
            return true;

        if (action == MotionEvent.ACTION_MOVE) {
            move();
        }
        else {
            // A finger down or up starts the gesture again from the item's present state, so the
            // item does not jump.
            callback.applyTransform(selected, start);
            // startPoint is reset on every finger down or up. During a move it therefore has the
            // same count as touchPoint, so startPoint.xs[1] exists whenever touchPoint.xs[1] does.
            startPoint.set(touchPoint);
        }
        return true;
    }

    /**
     * Fingers going from (0, 0), (30, 40) to (55, -10), (-25, 50): the span goes from 50 to 100,
     * so scale is 2. scaleX is 80 / 30 and scaleY is 60 / 40. The turn is about 143.13 - 53.13 =
     * 90 degrees, and the midpoint stays at (15, 20).
     */
    private void move() {
        float scale = 1, scaleX = 1, scaleY = 1, turn = 0;
        if (touchPoint.count > 1) {
            float dx = touchPoint.xs[1] - touchPoint.xs[0], dy = touchPoint.ys[1] - touchPoint.ys[0];
            float dx0 = startPoint.xs[1] - startPoint.xs[0], dy0 = startPoint.ys[1] - startPoint.ys[0];
            scale = ratio((float) Math.hypot(dx, dy), (float) Math.hypot(dx0, dy0));
            scaleX = ratio(dx, dx0);
            scaleY = ratio(dy, dy0);
            // The difference of two atan2 values may be off by a full turn. cos, sin and
            // Canvas.rotate give the same result either way.
            turn = (float) (Math.atan2(dy, dx) - Math.atan2(dy0, dx0));
        }
        next.set(start.centerX + touchPoint.getX() - startPoint.getX(),
                start.centerY + touchPoint.getY() - startPoint.getY(),
                start.uniformScaleOn, start.scale * scale,
                start.xyScaleOn, start.scaleX * scaleX, start.scaleY * scaleY,
                start.rotationOn, start.angle + turn);
        callback.transformItem(selected, next, touchPoint);
    }

    // A span that starts at zero leaves its scale as it is.
    private static float ratio(float now, float then) {
        // abs keeps the scale positive when the fingers cross over each other.
        return then == 0 ? 1 : Math.abs(now / then);
    }
}
