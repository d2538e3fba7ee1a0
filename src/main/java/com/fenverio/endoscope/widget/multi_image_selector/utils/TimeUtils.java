/*
 * Formats millisecond timestamps as date strings with Locale.CHINA rules; the photo variants use
 * the yyyy-MM-dd pattern, and the path variant formats the file's last-modified time.
 */
package com.fenverio.endoscope.widget.multi_image_selector.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

  public static String timeFormat(long timestamp, String pattern){
    return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(timestamp));
  }

  public static String formatPhotoDate(long time){
    return timeFormat(time, "yyyy-MM-dd");
  }

  public static String formatPhotoDate(String path){
      File file = new File(path);
      if (file.exists()) {
          long time = file.lastModified();
          return formatPhotoDate(time);
      }
      // A missing file yields this fixed date instead of a formatted time.
      return "1970-01-01";
  }
}
