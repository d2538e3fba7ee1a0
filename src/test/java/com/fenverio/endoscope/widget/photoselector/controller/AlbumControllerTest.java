/*
 * Tests AlbumController against a test provider registered under the MediaStore authority. It
 * answers every query from a fixed four-image table and filters only by bucket name when selection
 * arguments are given. The first test also creates files in the app's snap and record folders. It
 * then checks the camera albums, the album list with the record folder added after the media-store
 * buckets, and the photos of one album. The second test checks that each query closes its cursor;
 * the provider makes this checkable by keeping every cursor it returns in a shared static list.
 */
package com.fenverio.endoscope.widget.photoselector.controller;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.widget.photoselector.model.AlbumModel;
import com.fenverio.endoscope.widget.photoselector.model.PhotoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The app's camera albums, the media-store albums with the record folder, one album. */
@RunWith(RobolectricTestRunner.class)
public class AlbumControllerTest {

    /** The platform's media store, holding these images (bucket, path, date_added, size). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so the tests can inspect the cursors after the controller has used them.
         * controller() empties it before each check.
         */
        static final List<Cursor> CURSORS = new ArrayList<>();
        /**
         * The columns are bucket name, path, date added and size. tiny.jpg is the newest row, but
         * its size of 500 is far below the others.
         */
        static final Object[][] IMAGES = {
                {"Camera", "/sdcard/DCIM/Camera/a.jpg", 100L, 20000L},
                {"Screenshots", "/sdcard/Pictures/Screenshots/s.png", 150L, 30000L},
                {"Camera", "/sdcard/DCIM/Camera/b.jpg", 200L, 20000L},
                {"Camera", "/sdcard/DCIM/Camera/tiny.jpg", 300L, 500L},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] image : IMAGES) {
                // Only the first selection argument is used, compared with the bucket name. A
                // query without arguments gets every image.
                if (selectionArgs != null && !selectionArgs[0].equals(image[0])) {
                    continue;
                }
                MatrixCursor.RowBuilder row = cursor.newRow();
                for (String column : projection) {
                    // Each requested column is mapped to a table field by name, and any column
                    // other than the three named ones gets the size field.
                    row.add(image[column.equals("bucket_display_name") ? 0 : column.equals("_data") ? 1
                            : column.equals("date_added") ? 2 : 3]);
                }
            }
            // Kept before returning, so the close check can find it later.
            CURSORS.add(cursor);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Test
    public void albumsAndTheirPhotos() throws Exception {
        // Registering under MediaStore.AUTHORITY routes the controller's media-store queries to
        // the test provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        assertTrue(new File(AppContext.storagePath + "snap/1.jpg").createNewFile());
        assertTrue(new File(AppContext.storagePath + "snap/2.jpg").createNewFile());
        File video = new File(AppContext.storagePath + "record/v.avi");
        assertTrue(video.createNewFile());
        AlbumController controller = new AlbumController(RuntimeEnvironment.getApplication());

        List<AlbumModel> camera = controller.getCameraAlbums();
        assertEquals(AppContext.getInstance().getString(R.string.snap_files), camera.get(0).name);
        assertEquals(2, camera.get(0).count);
        assertEquals(1, camera.get(1).count);
        assertEquals(0, camera.get(2).count);

        // walked newest row first; tiny.jpg is too small to count
        List<AlbumModel> albums = controller.getAlbums();
        // Camera holds a.jpg and b.jpg with tiny.jpg excluded, then comes Screenshots, and the
        // record folder follows the media-store buckets.
        assertEquals(3, albums.size());
        assertEquals("Camera", albums.get(0).name);
        assertEquals(2, albums.get(0).count);
        assertEquals("/sdcard/DCIM/Camera/b.jpg", albums.get(0).recent);
        assertTrue(albums.get(0).isCheck);
        assertEquals("Screenshots", albums.get(1).name);
        assertEquals("record", albums.get(2).name);
        // The record album's cover is the absolute path of the video created above.
        assertEquals(video.getAbsolutePath(), albums.get(2).recent);

        List<PhotoModel> photos = controller.getAlbum("Camera");
        assertEquals(2, photos.size());
        // Newest first: b.jpg (date 200) comes before a.jpg (date 100), and tiny.jpg is left out.
        assertEquals("/sdcard/DCIM/Camera/b.jpg", photos.get(0).originalPath);
        assertEquals("/sdcard/DCIM/Camera/a.jpg", photos.get(1).originalPath);
        // The upper-case name RECORD still finds the record folder's video.
        assertEquals(video.getAbsolutePath(), controller.getAlbum("RECORD").get(0).originalPath);
    }

    /** Each query's cursor is closed once read: current photos, albums, one album, an empty one. */
    @Test
    public void queriesCloseTheirCursors() {
        // A fresh controller clears the cursor list, so each check sees only the cursors of the
        // queries that follow it.
        controller().getCurrent();
        assertCursorsClosed();
        controller().getAlbums();
        assertCursorsClosed();
        AlbumController controller = controller();
        controller.getAlbum("Camera");
        // A bucket with no rows still returns a cursor, and that cursor must be closed too.
        controller.getAlbum("Empty");
        assertCursorsClosed();
    }

    /**
     * Registers the provider again and empties CURSORS, so later checks see only cursors opened
     * after this call.
     */
    private static AlbumController controller() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MediaStoreProvider.CURSORS.clear();
        return new AlbumController(RuntimeEnvironment.getApplication());
    }

    private static void assertCursorsClosed() {
        // Requiring at least one cursor keeps the check from passing vacuously when no query
        // reached the provider.
        assertFalse(MediaStoreProvider.CURSORS.isEmpty());
        for (Cursor cursor : MediaStoreProvider.CURSORS) {
            assertTrue(cursor.isClosed());
        }
    }
}
