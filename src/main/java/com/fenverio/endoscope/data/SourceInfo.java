/*
 * Describes one video source; the constructor sets mode, name and index, while sourceId and
 * resolution are filled in later.
 */
package com.fenverio.endoscope.data;

public class SourceInfo {
    public int mode;
    public int index;
    public String name;
    public int sourceId;
    public String resolutionWidth;
    public String resolutionHeight;
    public int fps;

    public SourceInfo(int mode, String name, int index) {
        this.mode = mode;
        this.name = name;
        this.index = index;
    }

    /**
     * Width and height are kept as strings and set together with fps.
     */
    public void setResolution(String width, String height, int fps) {
        this.fps = fps;
        this.resolutionWidth = width;
        this.resolutionHeight = height;
    }

}
