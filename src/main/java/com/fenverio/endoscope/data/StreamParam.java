/*
 * Plain holder for one supported resolution and its frame rate.
 */
package com.fenverio.endoscope.data;

public class StreamParam {
    public int width;
    public int height;
    public int fps;
}
