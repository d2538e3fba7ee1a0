/*
 * Pins down the rules of small helpers under Robolectric. FileUtils is checked for its name,
 * extension and parent-path rules, counting, listing by kind, directory creation and recursive
 * delete in a temporary folder. TimeUtils is checked for formatting a file's date, RankedItem for
 * its sort order, CameraParam for how it stores stream modes and copies them, and FileUtils for
 * its media scan broadcast. The tests share only the TemporaryFolder rule, which gives each test a
 * fresh folder and removes it afterwards.
 */
package com.fenverio.endoscope.utils;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.fenverio.endoscope.bean.RankedItem;
import com.fenverio.endoscope.data.CameraParam;
import com.fenverio.endoscope.widget.multi_image_selector.utils.TimeUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the helpers the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileUtilsNamesAndPaths() throws Exception {
        assertEquals("photo", FileUtils.getFileName("/x/photo.jpg"));
        // A dot in a directory name is not taken as an extension: only the last path segment is
        // split.
        assertEquals("c", FileUtils.getFileName("/a.b/c"));
        // Null gives an empty string rather than an exception.
        assertEquals("", FileUtils.getFileName(null));
        // Only the text after the last dot counts, so x.tar.gz gives gz.
        assertEquals("gz", FileUtils.getExtension("x.tar.gz"));
        assertEquals("", FileUtils.getExtension("/a.b/c"));
        assertEquals("a/b", FileUtils.getParentPath("a/b/c"));
        // A path with no separator has an empty parent.
        assertEquals("", FileUtils.getParentPath("x"));

        File dir = tmp.newFolder("media");
        for (String name : new String[]{"1.jpg", "2.avi", "3.JPG"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        // Every file counts, whatever its extension, and a missing directory counts 0.
        assertEquals(3, FileUtils.countFiles(dir.getPath()));
        assertEquals(0, FileUtils.countFiles(dir.getPath() + "/none"));
        // Kind 1 returns 1.jpg but not 3.JPG, so the extension match is case-sensitive. Kind 2
        // returns the .avi file.
        assertEquals(Arrays.asList(new File(dir, "1.jpg")), FileUtils.listMediaFiles(dir.getPath(), 1));
        assertEquals(Arrays.asList(new File(dir, "2.avi")), FileUtils.listMediaFiles(dir.getPath(), 2));

        File nested = new File(dir, "a/b");
        // Creates the parent of the given path (a) but not the last segment (b), as the next two
        // assertions show.
        assertTrue(FileUtils.ensureDirectory(nested.getPath()));
        assertTrue(nested.getParentFile().isDirectory());
        assertFalse(nested.exists());
        // Removes the folder together with its files and nested folders, and reports success with
        // true.
        assertTrue(FileUtils.deleteRecursively(dir.getPath()));
        assertFalse(dir.exists());
    }

    @Test
    public void photoDates() throws Exception {
        File photo = tmp.newFile("p.jpg");
        // noon UTC, the same day in every time zone from -11 to +11
        assertTrue(photo.setLastModified(1592222400000L));
        assertEquals("2020-06-15", TimeUtils.formatPhotoDate(photo.getPath()));
        // A missing file gives the day of epoch time 0 rather than an error.
        assertEquals("1970-01-01", TimeUtils.formatPhotoDate(photo.getPath() + ".missing"));
    }

    @Test
    public void rankedItemsSortByPriorityHighestFirst() {
        List<RankedItem> items = new ArrayList<>(Arrays.asList(
                new RankedItem(5180, 3), new RankedItem(5200, 9), new RankedItem(5220, 5)));
        // The second constructor argument is the priority, and the highest comes first: priorities
        // 9, 5, 3 put orders 5200, 5220, 5180 in that sequence.
        Collections.sort(items);
        assertEquals(5200, items.get(0).order);
        assertEquals(5220, items.get(1).order);
        assertEquals(5180, items.get(2).order);
    }

    @Test
    public void cameraParamSources() {
        CameraParam param = new CameraParam();
        param.putStreamParam(1, 1, 640, 480, 30);
        param.putStreamParam(1, 1, 640, 480, 15);
        param.putStreamParam(1, 1, 1280, 720, 30);
        param.putStreamParam(1, 2, 320, 240, 30);

        // the same size is one mode whose fps is updated
        assertEquals(2, param.getStreamList(1, 1).size());
        // The updated 640x480 mode keeps its first place in the list and now carries fps 15.
        assertEquals(15, param.getStreamList(1, 1).get(0).fps);
        CameraParam.Source copy = param.getSourceCopy(1);
        assertEquals(2, copy.size());
        // Clearing the copy leaves the stored source untouched, which shows that getSourceCopy
        // hands out a separate collection.
        copy.clear();
        assertEquals(2, param.getSourceCopy(1).size());
        // An unknown source gives an empty copy, not null.
        assertEquals(0, param.getSourceCopy(2).size());

        param.clearSources();
        assertEquals(0, param.getSourceCopy(1).size());
    }

    @Test
    public void mediaFilesInSubfoldersAreListed() throws Exception {
        File video = new File(tmp.newFolder("record", "2020"), "1.avi");
        assertTrue(video.createNewFile());
        // The .avi sits in a subfolder of the listed folder, so listing descends into subfolders.
        assertEquals(Arrays.asList(video), FileUtils.listMediaFiles(video.getParentFile().getParent(), 2));
    }

    @Test
    public void scannedMediaFileIsAFileUri() throws Exception {
        // the media-store insert fails for a file not there; the scan still goes out
        File photo = new File(tmp.getRoot(), "s.jpg");
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records sent broadcasts, so the last one recorded is the scan for this file.
        FileUtils.scanMediaFile(app, photo.getPath());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(Uri.fromFile(photo), sent.get(sent.size() - 1).getData());
    }
}
