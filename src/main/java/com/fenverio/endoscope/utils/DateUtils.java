package com.fenverio.endoscope.utils;

import com.fenverio.endoscope.widget.multi_image_selector.utils.TimeUtils;

/**
 * Time stamps for the names of snapshots and recordings.
 */
public class DateUtils {

    /** Media file names: sortable, no characters a file name cannot hold. */
    public static final String FILE_NAME_PATTERN = "yyyyMMdd_HHmmss";

    public static String getCurrentTime(String pattern) {
        // Second resolution: calls within the same second return the same stamp.
        return TimeUtils.timeFormat(System.currentTimeMillis(), pattern);
    }
}
