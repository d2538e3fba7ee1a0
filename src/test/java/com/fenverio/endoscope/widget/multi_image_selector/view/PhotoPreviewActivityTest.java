/*
 * Checks the photo preview screen. Three small JPEGs are written to the app's snap folder, the
 * activity is launched with their paths under "all" and index 1 under "position", and the
 * ViewPager and the counter TextView are then found by walking the view tree. The test waits until
 * each page's image is decoded and set, then moves the pager and checks that the counter follows
 * as a one-based n/total string. find, a depth-first search, does every view lookup.
 */
package com.fenverio.endoscope.widget.multi_image_selector.view;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The photo preview shows the photo at "position" and its percent follows paging. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPreviewActivityTest {

    @Test
    public void showsPhotoAndPercentFollowsPaging() throws Exception {
        ArrayList<String> photos = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = new File(AppContext.storagePath + "snap", i + ".jpg");
            // A blank 64x48 RGB image is enough, because only the presence of a decoded drawable
            // is checked.
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
            photos.add(file.getPath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoPreviewActivity.class)
                .putStringArrayListExtra("all", photos).putExtra("position", 1);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // pager has laid out its pages.
        PhotoPreviewActivity activity = Robolectric.buildActivity(PhotoPreviewActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        ViewPager pager = find(root, ViewPager.class).get(0);
        TextView percent = null;
        for (TextView view : find(root, TextView.class)) {
            // The counter is recognised by text of the form digits/digits, such as 2/3.
            if (view.getText().toString().matches("\\d+/\\d+")) {
                percent = view;
            }
        }

        assertEquals(1, pager.getCurrentItem());
        // Index 1 of 3 shows as 2/3, because the counter is one-based.
        assertEquals("2/3", percent.getText().toString());
        // each photo is decoded off the main thread, then set on its page (the current one and
        // its neighbours)
        int shown = 0;
        // Up to 100 rounds of 50 ms of real sleep plus 100 ms of looper time. The count restarts
        // from zero each round, so it stops only once all three pages hold a drawable in the same
        // pass.
        for (int i = 0; i < 100 && shown < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            shown = 0;
            // A ViewPager keeps one page on each side of the current one by default, so at index 1
            // all three pages exist.
            for (PhotoPreview page : find(pager, PhotoPreview.class)) {
                ImageView image = page.findViewById(R.id.iv_content_vpp);
                shown += image.getDrawable() != null ? 1 : 0;
            }
        }
        assertEquals(3, shown);

        // The counter updates as soon as the page changes, with no looper idling in between.
        pager.setCurrentItem(2);
        assertEquals("3/3", percent.getText().toString());
        pager.setCurrentItem(0);
        assertEquals("1/3", percent.getText().toString());
    }

    /**
     * Depth-first, parent before children, so results come in tree order. The starting view itself
     * is included when it matches.
     */
    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
