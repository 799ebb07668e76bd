/*
 * Drives the editor screen under Robolectric with built MotionEvents and checks the photo items
 * and rendered pixels. start builds MainActivity before each test and keeps its PhotoSortrView.
 * Tests then read or replace view.items, feed touches through touch and its helpers pinch and
 * doubleTap, and render views to bitmaps to sample colours. The expected results rest on list
 * order, where later items are drawn over earlier ones.
 */
package com.welsato.moviestyle.photoeditor.multitouch.photosortr;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.Button;

import com.welsato.moviestyle.photoeditor.MainActivity;
import com.welsato.moviestyle.photoeditor.R;
import com.welsato.moviestyle.photoeditor.touch.PhotoItem;
import com.welsato.moviestyle.photoeditor.touch.TouchDispatcher.Transformer;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {

    // The colours of photo1, photo2 and photo3
    private static final int[] COLORS = { 0xFFE53935, 0xFF43A047, 0xFF1E88E5 };

    /**
     * Packs pointer index 1 into the action, as Android reports a second finger going down.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN
            | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /**
     * The same packing for the second finger lifting while the first stays down.
     */
    private static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP
            | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    private MainActivity activity;

    private PhotoSortrView view;

    @Before
    public void start() {
        // setup takes the activity through its lifecycle to visible, so the views are laid out and
        // have the sizes render needs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = activity.findViewById(R.id.photos);
    }

    @Test
    public void startShowsPhotosUnderTheCropFrame() throws Exception {
        // Saves the whole window to target/screen.png for viewing. Nothing below reads the file.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            render(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("Mode", ((Button) activity.findViewById(R.id.mode)).getText().toString());
        assertEquals(3, view.items.size());
        // The pixel at each centre shows the last photo that holds it
        Bitmap bitmap = render(view);
        // The expected colour is that of the last item holding the centre, since later items cover
        // earlier ones. The +0.5f tests the middle of pixel (x, y), which spans x to x + 1.
        for (int i = 0; i < 3; i++) {
            int x = (int) view.items.get(i).getCenterX(), y = (int) view.items.get(i).getCenterY();
            int top = i;
            for (int j = i + 1; j < 3; j++)
                if (view.items.get(j).containsPoint(x + 0.5f, y + 0.5f))
                    top = j;
            assertEquals(COLORS[top], bitmap.getPixel(x, y));
        }
    }

    @Test
    public void setPhotosCentresOneAndKeepsSeveralFromTheEdges() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
        items.add(new PhotoItem(R.drawable.photo1));
        view.setPhotos(activity, items);
        // With one photo its centre is the display's centre. The integer halves, such as 480 / 2 =
        // 240, must match exactly.
        assertEquals(metrics.widthPixels / 2, items.get(0).getCenterX(), 0);
        assertEquals(metrics.heightPixels / 2, items.get(0).getCenterY(), 0);
        // With 51 photos, every centre must stay at least 100 px in from each edge.
        for (int i = 0; i < 50; i++)
            items.add(new PhotoItem(R.drawable.photo1));
        view.setPhotos(activity, items);
        for (PhotoItem item : items) {
            assertTrue(item.getCenterX() >= 100 && item.getCenterX() < metrics.widthPixels - 100);
            assertTrue(item.getCenterY() >= 100 && item.getCenterY() < metrics.heightPixels - 100);
        }
    }

    @Test
    public void dragMovesThePhotoUnderTheFingerToTheTop() {
        // Clearing first leaves only a and b. place loads them directly, without setPhotos'
        // placement.
        view.items.clear();
        PhotoItem a = place(R.drawable.photo1, 100, 100), b = place(R.drawable.photo2, 130, 100);
        touch(0, ACTION_DOWN, 80, 100);
        // The finger moves by (+20, +30), so a goes from (100, 100) to (120, 130). Taking a also
        // moves it to index 1, the end of the list.
        touch(0, ACTION_MOVE, 100, 130);
        touch(0, ACTION_UP, 100, 130);
        assertEquals(120, a.getCenterX(), 0);
        assertEquals(130, a.getCenterY(), 0);
        assertSame(a, view.items.get(1));
        // A finger on empty canvas moves nothing
        touch(0, ACTION_DOWN, 250, 300);
        touch(0, ACTION_MOVE, 200, 200);
        touch(0, ACTION_UP, 200, 200);
        assertEquals(120, a.getCenterX(), 0);
        assertEquals(130, b.getCenterX(), 0);
    }

    @Test
    public void findItemAtTakesTheTopmostPhotoInItsTurnedBounds() {
        view.items.clear();
        place(R.drawable.photo1, 100, 100);
        PhotoItem b = place(R.drawable.photo2, 130, 100);
        assertSame(b, itemAt(115, 100));
        assertNull(itemAt(250, 300));
        // Turned by 90 degrees, b is 40 px wide and 60 px tall
        Transformer t = new Transformer();
        // Only rotation is on, so setPos keeps b's centre and scales and sets its angle to π/2.
        t.set(130, 100, false, 1, false, 1, 1, true, (float) (Math.PI / 2));
        b.setPos(t);
        // 25 px right of centre is past the 20 px half-width after the turn. 25 px below is inside
        // the 30 px half-height.
        assertNull(itemAt(155, 100));
        assertSame(b, itemAt(130, 125));
    }

    @Test
    public void pinchScalesAndTurnsAsTheModeButtonSets() {
        // The last item is drawn on top, so the pinch at its centre grabs it.
        PhotoItem item = view.items.get(2);
        float x = item.getCenterX(), y = item.getCenterY();
        // Mode 1 turns and scales uniformly: twice as wide a 90 degree turn
        pinch(x, y);
        assertTransform(item, x, y, 2, 2);
        // The point 50 px above the centre is still covered by the grown, turned photo.
        assertEquals(COLORS[2], render(view).getPixel((int) x, (int) y - 50));
        // Mode 2 scales x and y by the fingers' spans, 80 / 30 and 60 / 40, and does not turn
        Button mode = activity.findViewById(R.id.mode);
        mode.performClick();
        pinch(x, y);
        // 2 × 80/30 = 16/3 and 2 × 60/40 = 3, building on the scales left by mode 1. The angle
        // stays π/2 from before.
        assertTransform(item, x, y, 16 / 3f, 3);
        // Mode 0 scales uniformly from the mean of the two
        mode.performClick();
        pinch(x, y);
        // The mean of 16/3 and 3 is 25/6, and doubling it gives 25/3, which is 16/3 + 3.
        assertTransform(item, x, y, 16 / 3f + 3, 16 / 3f + 3);
    }

    @Test
    public void markersShowOnlyWhileAPhotoIsHeld() {
        float x = view.items.get(2).getCenterX(), y = view.items.get(2).getCenterY();
        touch(0, ACTION_DOWN, x, y);
        // The second finger is 50 px from the first. Their midpoint (x + 15, y + 20) is 25 px from
        // each.
        touch(0, SECOND_DOWN, x, y, x + 30, y + 40);
        touch(0, ACTION_MOVE, x, y, x + 30, y + 40);
        // With no pressure the circles have a radius of 50 px
        Bitmap held = render(view);
        // The first point sits on the ring around the first finger. The second is the midpoint
        // between the fingers.
        assertEquals(Color.YELLOW, held.getPixel((int) x + 50, (int) y));
        assertEquals(Color.YELLOW, held.getPixel((int) x + 15, (int) y + 20));
        touch(0, SECOND_UP, x, y, x + 30, y + 40);
        touch(0, ACTION_UP, x, y);
        // After both fingers lift, the midpoint no longer shows a marker.
        assertNotEquals(Color.YELLOW, render(view).getPixel((int) x + 15, (int) y + 20));
    }

    @Test
    public void doubleTapAsksToDeleteThePhotoUnderIt() {
        PhotoItem top = view.items.get(2);
        // Two 30 ms taps, 70 ms apart, land on the top photo's centre.
        doubleTap(0, top.getCenterX(), top.getCenterY());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click queued on the main looper before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, view.items.size());
        assertFalse(view.items.contains(top));

        // Starting at 1000 ms keeps these taps from pairing with the earlier ones.
        doubleTap(1000, view.items.get(1).getCenterX(), view.items.get(1).getCenterY());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling closes the dialog and keeps both photos.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(2, view.items.size());

        view.items.clear();
        doubleTap(2000, 160, 200);
        // With no photo under the taps, no new dialog appears, so the latest is still the one from
        // before.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cropOverlayDimsAllOutsideADashedFrame() {
        View crop = activity.findViewById(R.id.crop);
        // The frame is centred in the overlay. For example, an overlay 480 wide with a 300 wide
        // frame gives left 90.
        int left = Math.round((crop.getWidth() - activity.getResources().getDimension(R.dimen.crop_width)) / 2);
        int top = Math.round((crop.getHeight() - activity.getResources().getDimension(R.dimen.crop_height)) / 2);
        Bitmap bitmap = render(crop);
        // The frame's middle is fully transparent (0). 5 px outside its corner shows the exterior
        // colour, and 1 px inside shows the border colour.
        assertEquals(0, bitmap.getPixel(crop.getWidth() / 2, crop.getHeight() / 2));
        assertEquals(activity.getColor(R.color.crop_exterior), bitmap.getPixel(left - 5, top - 5));
        assertEquals(activity.getColor(R.color.crop_border), bitmap.getPixel(left + 1, top + 1));
    }

    private PhotoItem place(int id, float x, float y) {
        PhotoItem item = new PhotoItem(id);
        item.load(activity, x, y);
        view.items.add(item);
        return item;
    }

    private PhotoItem itemAt(float x, float y) {
        touch(0, ACTION_DOWN, x, y);
        // Searches with the view's touchPoint as the down event left it.
        return view.findItemAt(view.touchPoint);
    }

    // Fingers from (x, y) and (x + 30, y + 40) to twice as far apart, turned by 90 degrees about
    // the same midpoint
    private void pinch(float x, float y) {
        touch(0, ACTION_DOWN, x, y);
        touch(0, SECOND_DOWN, x, y, x + 30, y + 40);
        touch(0, ACTION_MOVE, x + 55, y - 10, x - 25, y + 50);
        touch(0, SECOND_UP, x + 55, y - 10, x - 25, y + 50);
        touch(0, ACTION_UP, x + 55, y - 10);
    }

    private void doubleTap(long time, float x, float y) {
        touch(time, ACTION_DOWN, x, y);
        touch(time + 30, ACTION_UP, x, y);
        touch(time + 100, ACTION_DOWN, x, y);
        touch(time + 130, ACTION_UP, x, y);
    }

    private void touch(long time, int action, float... xy) {
        // xy holds x, y pairs, one per finger. Each finger's id equals its index.
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Pressure stays 0 in each PointerCoords, and dispatchTouchEvent sends the event down the
        // view's normal touch path.
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    private static void assertTransform(PhotoItem item, float x, float y, float scaleX, float scaleY) {
        // The 1e-3 tolerance absorbs float error from the divisions and atan2.
        assertEquals(x, item.getCenterX(), 1e-3);
        assertEquals(y, item.getCenterY(), 1e-3);
        assertEquals(scaleX, item.getScaleX(), 1e-3);
        assertEquals(scaleY, item.getScaleY(), 1e-3);
        assertEquals(Math.PI / 2, item.getAngle(), 1e-3);
    }

    private static Bitmap render(View v) {
        // The bitmap takes the view's laid-out size. ARGB_8888 keeps alpha, so a transparent pixel
        // reads as 0.
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }
}
