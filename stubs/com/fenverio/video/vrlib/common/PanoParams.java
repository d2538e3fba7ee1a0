// Stand-in for the VR library's PanoParams (com.fenverio.video.vrlib, not in the tree): the settings
// of a VR view (status, display mode, interactive mode) that its renderer reads.
package com.fenverio.video.vrlib.common;

import android.content.Context;

import com.fenverio.video.vrlib.constant.PanoMode;
import com.fenverio.video.vrlib.constant.PanoStatus;

public class PanoParams {
    private int panoStatus = PanoStatus.IDLE;
    private int displayMode = PanoMode.SINGLE_SCREEN;
    private int interactiveMode = PanoMode.MOTION;

    public PanoParams(Context context) {
    }

    public void setPanoStatus(int panoStatus) {
        this.panoStatus = panoStatus;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public void setInteractiveMode(int interactiveMode) {
        this.interactiveMode = interactiveMode;
    }
}
