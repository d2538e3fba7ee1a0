package com.fenverio.endoscope.widget.photoselector.model;

/**
 * One photo or recording, by the path of its file.
 */
public class PhotoModel {
    public String originalPath;

    /**
     * originalPath stays null until setOriginalPath is called.
     */
    public PhotoModel() {
    }

    public PhotoModel(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }
}
