package com.fenverio.endoscope.widget.photoselector.model;

/**
 * One album: its name, how many items it holds, and recent, a path that stands for it (the cover
 * image of a media-store album, the folder of one of the app's own albums).
 */
public class AlbumModel {
    public String name;
    public int count;
    public String recent;
    /**
     * False unless set; each album is marked on its own.
     */
    public boolean isCheck;

    public AlbumModel(String name, int count, String recent) {
        this.name = name;
        this.count = count;
        this.recent = recent;
    }

    public AlbumModel(String name, int count, String recent, boolean isCheck) {
        this(name, count, recent);
        this.isCheck = isCheck;
    }

    /**
     * Adds one item to the album.
     */
    public void increaseCount() {
        count++;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
