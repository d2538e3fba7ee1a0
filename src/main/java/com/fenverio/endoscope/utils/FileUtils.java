/*
 * Helpers for saving pictures and handling media files on device storage. An instance holds one
 * save directory and writes bitmaps to it or checks file names inside it. The static helpers split
 * paths into name, extension and parent, count, list and delete files, tell the media scanner
 * about changes, and find storage volumes through reflection on StorageManager. Errors are mostly
 * logged, and callers see a null, false, zero or empty result rather than an exception.
 */
package com.fenverio.endoscope.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.util.Log;

import com.fenverio.endoscope.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    private static final String tag = "i";
    /**
     * Directory every instance method works under; getPath and exists create it on demand,
     * saveBitmap does not.
     */
    private String path;

    public FileUtils(Context context, String savePath) {

        this.path = savePath;

    }

    public boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * 保存图片
     *
     * @param fileName 文件名
     * @param bitmap   数据源
     */
    public void saveBitmap(String fileName, Bitmap bitmap) {

        // Returns silently when external storage is not mounted or the bitmap is null, so callers
        // get no failure signal.
        if (!isSdCardMounted()) {

            Log.i(tag, "SD卡不可用，保存失败");

            return;

        }

        if (bitmap == null) {
            return;
        }

        FileOutputStream fos = null;

        try {

            File file = new File(path, fileName);

            fos = new FileOutputStream(file);

            // The format is chosen by a substring anywhere in the name: "a.png" and "PNG_1.jpg"
            // are written as PNG, "a.jpg" as JPEG, both at quality 100.
            if (fileName.indexOf("png") != -1 || fileName.indexOf("PNG") != -1) {

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

            } else {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            }

            fos.flush();

        } catch (FileNotFoundException e) {

            Log.i(tag, e.getMessage());

        } catch (IOException e) {

            Log.i(tag, e.getMessage());

        } finally {

            // Closing in finally releases the stream even when compress or flush throws.
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.i(tag, e.getMessage());
            }

        }

    }

    @SuppressLint("SdCardPath")
    public String getPath() {

        // The result of mkdirs is not checked; path is returned unchanged either way.
        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        return path;
    }

    @SuppressLint("SdCardPath")
    public boolean exists(String file) {

        File dir = new File(path);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // file is resolved relative to the save directory.
        return new File(dir, file).exists();

    }

    public static String getFileName(String filePath) {

        if (filePath == null) {

            return "";

        }

        // Example "/a/b/c.jpg": sepPos 4, dotPos 6, result "c". For "/a.b/c" the dot at 2 comes
        // before the separator at 4, so the whole last segment "c" is returned.
        int sepPos = filePath.lastIndexOf(File.separator);

        int dotPos = filePath.lastIndexOf(".");

        if (dotPos < 0) {

            dotPos = filePath.length();

        } else {

            if (dotPos < sepPos) {

                dotPos = filePath.length();

            }

        }

        return filePath.substring(sepPos + 1, dotPos);

    }

    public static String getExtension(String filePath) {

        // Null or empty input is returned as it is, so the result may be null.
        if (StringUtils.isEmpty(filePath)) {

            return filePath;

        }

        int dotPos = filePath.lastIndexOf(".");

        int sepPos = filePath.lastIndexOf(File.separator);

        if (dotPos == -1) {

            return "";

        }

        // A dot that belongs to a directory name gives no extension: "/a.b/c" returns "", while
        // "x.tar.gz" returns "gz".
        if (sepPos >= dotPos) {

            return "";

        }

        return filePath.substring(dotPos + 1);

    }

    public static int countFiles(String path) {

        if (StringUtils.isEmpty(path)) {

            return 0;

        }

        File f = new File(path);

        if (!f.exists() || !f.isDirectory()) {

            return 0;

        }

        // Counts direct entries, subdirectories included; a missing path, a plain file or a failed
        // listing gives 0.
        String[] files = f.list();

        return files == null ? 0 : files.length;

    }

    public static void scanMediaFile(Context context, String filePath) {

        File file = new File(filePath);

        try {

            MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), file.getName(), null);

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        }

        // The scan broadcast is sent even when the gallery insert above failed.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));

        context.sendBroadcast(scanIntent);

    }

    public static void deleteMediaFile(Context context, String file) {

        Uri uri = Uri.parse("file://" + file);

        // Without a dot, lastIndexOf gives -1 and the whole path becomes the extension; matching
        // is case-sensitive, so "A.JPG" only gets the scan broadcast.
        String extension = file.substring(file.lastIndexOf(".") + 1);

        if ("png".equals(extension) || "jpg".equals(extension)) {

            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { file });

        } else if ("avi".equals(extension)) {

            // For videos, the related path from MediaPaths is deleted first, then the media-store
            // row.
            deleteRecursively(MediaPaths.getInstance().getRelatedPath(file));

            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[] { file });

        }

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);

        context.sendBroadcast(scanIntent);

    }

    public static boolean deleteRecursively(String path) {

        // An empty path or a missing file counts as already deleted and returns true.
        if (StringUtils.isEmpty(path)) {

            return true;

        }

        File f = new File(path);

        if (!f.exists()) {

            return true;

        }

        if (f.isFile()) {

            return f.delete();

        }

        if (!f.isDirectory()) {

            return false;

        }

        File[] files = f.listFiles();

        // Failures on children are not reported directly; a leftover child makes the final delete
        // of the directory return false.
        for (File file : files) {

            if (file.isFile()) {

                file.delete();

            } else if (file.isDirectory()) {

                deleteRecursively(file.getAbsolutePath());

            }

        }

        return f.delete();

    }

    public static String getParentPath(String filePath) {

        if (StringUtils.isEmpty(filePath)) {

            return filePath;

        }

        int pos = filePath.lastIndexOf(File.separator);

        if (pos == -1) {

            return "";

        }

        // "a/b/c.jpg" gives "a/b"; "/c.jpg" gives "" because the separator is at 0, and
        // ensureParentDir then returns false.
        return filePath.substring(0, pos);

    }

    public static boolean ensureParentDir(String filePath) {

        String parentPath = getParentPath(filePath);

        if (StringUtils.isEmpty(parentPath)) {

            return false;

        }

        File parent = new File(parentPath);

        if (parent.exists() && parent.isDirectory()) {

            return true;

        }

        return parent.mkdirs();

    }

    public static boolean ensureDirectory(String filePath) {

        // Creates the parent of filePath, not filePath itself.
        return ensureParentDir(filePath);

    }

    public static List<File> listMediaFiles(String destPath, int flag) {

        List<File> results = new ArrayList<File>();

        File picSaveDir = new File(destPath);

        File[] files = picSaveDir.listFiles();

        if (files != null) {

            for (int i = 0; i < files.length; i++) {

                String fileName = files[i].getName();

                // Subdirectories are searched recursively; flag 1 keeps names ending in "jpg",
                // flag 2 keeps names ending in "avi", and any other flag adds nothing.
                if (files[i].isDirectory()) {

                    results.addAll(listMediaFiles(files[i].getAbsolutePath(), flag));

                } else if (flag == 2 && fileName.endsWith("avi")) {

                    results.add(files[i]);

                } else if (flag == 1 && fileName.endsWith("jpg")) {

                    results.add(files[i]);

                }

            }

        }

        return results;

    }

    public static boolean hasChildren(File file) {

        if (file.isDirectory()) {

            // Counts any entry, so a directory holding only an empty subdirectory still returns
            // true.
            return file.listFiles().length > 0;

        }

        return false;

    }

    public static String getVolumeState(String volume) {

        String state = null;

        try {

            StorageManager sm = (StorageManager) AppContext.getInstance().getSystemService(Context.STORAGE_SERVICE);

            // getVolumeState is looked up by reflection; any failure is logged and yields null.
            Method m = StorageManager.class.getMethod("getVolumeState", String.class);

            state = (String) m.invoke(sm, volume);

        } catch (Exception e) {

            Log.e(tag, "getStorageState() failed", e);

        }

        return state;

    }

    /**
     * @param removable true找可移动的存储设备 ， false找不可移动的存储设备
     */
    public static String findStorageVolume(Context context, boolean removable) {

        StorageManager sm = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);

        try {

            Class<?> storageVolumeClass = Class.forName("android.os.storage.StorageVolume");

            Method getVolumeList = sm.getClass().getMethod("getVolumeList");

            Method getPath = storageVolumeClass.getMethod("getPath");

            Method isRemovable = storageVolumeClass.getMethod("isRemovable");

            Object result = getVolumeList.invoke(sm);

            final int length = Array.getLength(result);

            for (int i = 0; i < length; i++) {

                Object storageVolumeElement = Array.get(result, i);

                String path = (String) getPath.invoke(storageVolumeElement);

                boolean volumeRemovable = (Boolean) isRemovable.invoke(storageVolumeElement);

                String state = getVolumeState(path);

                // The first volume whose removable flag matches, whose path exists and whose state
                // is "mounted" wins; otherwise the method returns null, as it does after a printed
                // reflection error.
                if (volumeRemovable == removable) {

                    if (new File(path).exists()) {

                        if ("mounted".equals(state)) {

                            return path;

                        }

                    }

                }

            }

        } catch (ClassNotFoundException e) {

            e.printStackTrace();

        } catch (InvocationTargetException e) {

            e.printStackTrace();

        } catch (NoSuchMethodException e) {

            e.printStackTrace();

        } catch (IllegalAccessException e) {

            e.printStackTrace();

        }

        return null;

    }

}
