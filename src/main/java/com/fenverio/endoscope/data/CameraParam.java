/*
 * Holds the camera board's latest reported settings and a table of supported streams, keyed first
 * by source kind and then by picture format. Scalar fields are public and written directly, while
 * the customer id and board code also feed UpdateManager and an MD5 storage key. The stream table
 * is filled through putStreamParam and read through getSourceCopy, which locks on this object
 * while copying.
 */
package com.fenverio.endoscope.data;

import com.fenverio.endoscope.utils.StringUtils;
import com.fenverio.message.MediaDeviceMessageProtos;
import com.fenverio.utils.HashUtils;
import com.fenverio.utils.UpdateManager;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraParam {
    public int width;
    public int height;
    public int fps;
    public int format;
    public String versionName;
    public int versionCode;
    public MediaDeviceMessageProtos.MediaDeviceMessage.BroadCode broadCode;
    public int interlace;
    public int wifiChannel;
    public int source;
    /**
     * Private so every write goes through setCustomerId, which also persists a cleaned form.
     */
    private String customerId;

    /**
     * Returns null when the customer id or board code is missing or the id is empty; otherwise it
     * hashes the sanitized first line of the id, a dash and the board code's enum name, e.g. id
     * "abc\nrest" with BROAD_CODE_RT hashes sanitize("abc") + "-BROAD_CODE_RT".
     */
    public String getStorageKey() {
        if (customerId == null || broadCode == null || customerId.equals("") || broadCode.equals("")) {
            return null;
        }

        String tempCustomerId = customerId;
        if (tempCustomerId.contains("\n")){
            tempCustomerId = tempCustomerId.split("\n")[0];
        }

        String combined = StringUtils.sanitize(tempCustomerId, true) + "-" + broadCode.getValueDescriptor().getName();
        return HashUtils.md5(combined);
    }

    /**
     * The raw value is kept as given while only its sanitized first line is saved; customerId must
     * not be null, since contains is called on it.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
        String tempCustomerId = customerId;
        if (tempCustomerId.contains("\n")){
            tempCustomerId = tempCustomerId.split("\n")[0];
        }
        tempCustomerId = StringUtils.sanitize(tempCustomerId, true);
        UpdateManager.getInstance().saveCustomId(tempCustomerId);
    }

    public String getCustomerId() {
        return customerId;
    }

    /**
     * Requires broadCode to be set; it saves the enum constant's name, not its number.
     */
    public void saveBroadCodeName() {
        String name = broadCode.getValueDescriptor().getName();
        UpdateManager.getInstance().saveBroadCode(name);
    }

    public class StreamParamList extends ArrayList<StreamParam> {
    }

    ;

    public class Source extends HashMap<Integer, StreamParamList> {
    }

    ;

    /**
     * Outer map from source index to Source; each Source maps a format to its StreamParamList.
     */
    private HashMap<Integer, Source> sources = new HashMap<Integer, Source>();

    /**
     * Does no locking itself; getSourceCopy holds the lock around it.
     */
    private Source getOrCreateSource(int index) {
        Source source = null;

        if (sources.containsKey(index)) {
            source = sources.get(index);
        }

        if (source == null) {
            source = new Source();
            sources.put(index, source);
        }

        return source;
    }

    /**
     * A missing index is created empty and registered before copying; HashMap.clone is shallow, so
     * the map is new but its StreamParamList values are the same lists this object keeps updating.
     */
    public Source getSourceCopy(int index) {
        Source source = null;
        synchronized (this){
            source = getOrCreateSource(index);
            return (Source) source.clone();
        }
    }

    public void clearSources() {
        synchronized (this){
            sources.clear();
        }
    }

    /**
     * Creates and registers missing levels, so a lookup never returns null and leaves empty
     * entries behind for unknown keys.
     */
    private StreamParamList getOrCreateStreamList(int sourceIndex, int format) {
        Source source = getOrCreateSource(sourceIndex);
        StreamParamList streamParams = null;

        if (source.containsKey(format)) {
            streamParams = source.get(format);
        }

        if (streamParams == null) {
            streamParams = new StreamParamList();
            source.put(format, streamParams);
        }

        return streamParams;
    }

    public StreamParamList getStreamList(int sourceIndex, int format) {
        return getOrCreateStreamList(sourceIndex, format);
    }

    /**
     * Entries are unique by width and height: a second put for 640x480 only overwrites fps, so 15
     * then 30 leaves one entry at 30.
     */
    public void putStreamParam(int sourceIndex, int format, int width, int height, int fps) {
        StreamParamList list = getStreamList(sourceIndex, format);

        for (StreamParam param : list) {
            if (param.width == width && param.height == height) {
                param.fps = fps;
                return;
            }
        }

        StreamParam param = new StreamParam();
        param.width = width;
        param.height = height;
        param.fps = fps;
        list.add(param);
    }
}
