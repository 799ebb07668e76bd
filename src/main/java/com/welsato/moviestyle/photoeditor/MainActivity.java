package com.welsato.moviestyle.photoeditor;

import android.app.Activity;
import android.os.Bundle;

import com.welsato.moviestyle.photoeditor.multitouch.photosortr.PhotoSortrView;
import com.welsato.moviestyle.photoeditor.touch.PhotoItem;

import java.util.ArrayList;

/**
 * The editor screen: PhotoSortrView with placeholder photos under the CropOverlay, and a button
 * that cycles the view's mode.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final PhotoSortrView photos = findViewById(R.id.photos);
        ArrayList<PhotoItem> items = new ArrayList<PhotoItem>();
        for (int id : new int[] { R.drawable.photo1, R.drawable.photo2, R.drawable.photo3 })
            items.add(new PhotoItem(id));
        // The test's COLORS table follows this order, photo1 to photo3, and takes the last of them
        // as the one drawn on top.
        photos.setPhotos(this, items);

        findViewById(R.id.mode).setOnClickListener(v -> photos.cycleMode());
    }
}
