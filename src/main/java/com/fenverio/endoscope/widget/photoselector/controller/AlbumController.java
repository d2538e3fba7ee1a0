/*
 * Builds photo and album lists for a picker from the device's external image media store, plus the
 * app's own record folder under AppContext.storagePath. Each media-store query drops rows below
 * 10240 bytes by the _size column, walks the cursor from the last row to the first, and closes it
 * before returning. getAlbums groups rows into AlbumModel entries by bucket name, and getAlbum
 * lists the paths of one bucket. The record folder is read from disk through FileUtils rather than
 * from the media store.
 */
package com.fenverio.endoscope.widget.photoselector.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.fenverio.endoscope.AppContext;
import com.fenverio.endoscope.R;
import com.fenverio.endoscope.utils.FileUtils;
import com.fenverio.endoscope.widget.photoselector.model.AlbumModel;
import com.fenverio.endoscope.widget.photoselector.model.PhotoModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumController {
    /**
     * Taken from the context at construction and used for every media-store query.
     */
    private ContentResolver resolver;

    public AlbumController(Context context) {
        this.resolver = context.getContentResolver();
    }

    public List<PhotoModel> getCurrent() {
        // Sorted by date_added ascending, so walking from the last row back to the first returns
        // the newest images first.
        Cursor cursor = this.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "date_added", "_size"}, null, null, "date_added");
        // moveToNext serves only as an emptiness check; the cursor is then repositioned with
        // moveToLast, so no row is skipped.
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            return new ArrayList<>();
        }
        List<PhotoModel> photoModelList = new ArrayList<>();
        cursor.moveToLast();
        do {
            // Only the path is copied; rows of 10240 bytes or less are dropped.
            if (cursor.getLong(cursor.getColumnIndex("_size")) > 10240) {
                PhotoModel item = new PhotoModel();
                item.setOriginalPath(cursor.getString(cursor.getColumnIndex("_data")));
                photoModelList.add(item);
            }
        } while (cursor.moveToPrevious());
        cursor.close();
        return photoModelList;
    }

    /**
     * Three fixed albums for the app's own folders, in the order snap, record, batchsnap. Their
     * counts are the entries of those folders in the media folder, AppContext.storagePath.
     */
    public List<AlbumModel> getCameraAlbums() {
        List<AlbumModel> ret = new ArrayList<>();
        AlbumModel snap = new AlbumModel(AppContext.getInstance().getString(R.string.snap_files), FileUtils.countFiles(AppContext.storagePath + "snap"), "snap", true);
        ret.add(snap);
        AlbumModel record = new AlbumModel(AppContext.getInstance().getString(R.string.record_files), FileUtils.countFiles(AppContext.storagePath + "record"), "record", true);
        ret.add(record);
        AlbumModel batch = new AlbumModel(AppContext.getInstance().getString(R.string.batch_snap_files), FileUtils.countFiles(AppContext.storagePath + "batchsnap"), "batchsnap", true);
        ret.add(batch);
        return ret;
    }

    /**
     * Groups images into albums keyed by bucket name. A non-empty exceptAlbums keeps only albums
     * whose name contains one of its entries or equals one ignoring case, so the entry "Cam" keeps
     * "Camera". The result order is the order in which each album is first met while walking
     * backward.
     */
    public List<AlbumModel> getAlbums(String[] exceptAlbums) {
        List<AlbumModel> albums = new ArrayList<>();
        Map<String, AlbumModel> albumsByName = new HashMap<>();
        // No sort order is given, so rows come in the provider's default order and are walked from
        // last to first.
        Cursor cursor = this.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "bucket_display_name", "_size"}, null, null, null);
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            return new ArrayList<>();
        }
        cursor.moveToLast();
        do {
            if (cursor.getInt(cursor.getColumnIndex("_size")) >= 10240) {
                String key = cursor.getString(cursor.getColumnIndex("bucket_display_name"));
                // Later rows of a known bucket only raise its count; the cover path stays that of
                // the first row met.
                if (albumsByName.keySet().contains(key)) {
                    albumsByName.get(key).increaseCount();
                } else {
                    AlbumModel albumModel = new AlbumModel(key, 1, cursor.getString(cursor.getColumnIndex("_data")));
                    albumsByName.put(key, albumModel);
                    if (exceptAlbums == null || exceptAlbums.length == 0) {
                        albums.add(albumModel);
                        // With no filter, the first album added is marked checked.
                        if (albums.size() == 1) {
                            albumModel.setCheck(true);
                        }
                    } else {
                        // Unmatched albums are still stored in the map, so their counts keep
                        // growing, but they never enter the result.
                        for (String s : exceptAlbums) {
                            if (key.contains(s) || key.equalsIgnoreCase(s)) {
                                albums.add(albumModel);
                                break;
                            }
                        }
                    }
                }
            }
        } while (cursor.moveToPrevious());
        cursor.close();
        // The record folder is merged in from disk after the media-store walk, so when it is added
        // it lands at the end of the list.
        File recordDir = new File(AppContext.storagePath + "record" + File.separator);
        if (FileUtils.hasChildren(recordDir)) {
            List<File> recordFiles = FileUtils.listMediaFiles(AppContext.storagePath + "record" + File.separator, 2);
            File coverFile = recordFiles.get(0);
            // If a media-store bucket is already named record, its count grows by one, not by
            // recordFiles.size().
            if (albumsByName.keySet().contains("record")) {
                albumsByName.get("record").increaseCount();
            } else {
                // A new record album counts every file that listMediaFiles returned, with the
                // first one as its cover.
                AlbumModel recordAlbum = new AlbumModel("record", recordFiles.size(), coverFile.getAbsolutePath());
                albumsByName.put("record", recordAlbum);
                if (exceptAlbums == null || exceptAlbums.length == 0) {
                    albums.add(recordAlbum);
                } else {
                    for (String s2 : exceptAlbums) {
                        // This is the same name filter as for media-store buckets, applied to the
                        // fixed name record.
                        if ("record".contains(s2) || "record".equalsIgnoreCase(s2)) {
                            albums.add(recordAlbum);
                            break;
                        }
                    }
                }
            }
        }
        return albums;
    }

    /**
     * A null filter returns every bucket and marks the first one checked.
     */
    public List<AlbumModel> getAlbums() {
        return getAlbums(null);
    }

    /**
     * Returns the photos of one album. The name record, in any letter case, lists files from the
     * app folder instead of querying the media store.
     */
    public List<PhotoModel> getAlbum(String album) {
        Cursor cursor;
        int i = 0;
        if (album.equalsIgnoreCase("record")) {
            List<PhotoModel> photoModels = new ArrayList<>();
            File recordDir = new File(AppContext.storagePath + "record" + File.separator);
            if (FileUtils.hasChildren(recordDir)) {
                List<File> files = FileUtils.listMediaFiles(AppContext.storagePath + "record" + File.separator, 2);
                while (true) {
                    if (i >= files.size()) {
                        break;
                    }
                    // Files keep the order in which listMediaFiles returned them.
                    photoModels.add(new PhotoModel(files.get(i).getAbsolutePath()));
                    i++;
                }
            }
            return photoModels;
        }
        // The bucket name is passed as a bound selection argument. Rows sort by date_added and are
        // read newest first.
        cursor = this.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"bucket_display_name", "_data", "date_added", "_size"}, "bucket_display_name = ?", new String[]{album}, "date_added");
        if (cursor == null || !cursor.moveToNext()) {
            if (cursor != null) {
                cursor.close();
            }
            return new ArrayList<>();
        }
        List<PhotoModel> photoModelList = new ArrayList<>();
        cursor.moveToLast();
        do {
            // This is the same size cut as in getCurrent: only rows above 10240 bytes are kept.
            if (cursor.getLong(cursor.getColumnIndex("_size")) > 10240) {
                PhotoModel photoModel = new PhotoModel();
                photoModel.setOriginalPath(cursor.getString(cursor.getColumnIndex("_data")));
                photoModelList.add(photoModel);
            }
        } while (cursor.moveToPrevious());
        cursor.close();
        return photoModelList;
    }
}
