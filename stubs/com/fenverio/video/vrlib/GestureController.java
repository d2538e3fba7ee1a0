// Stand-in for the VR library's GestureController (com.fenverio.video.vrlib, not in the tree): the
// touch/motion control of a VR view. Nothing in the app hands it touches, so it only keeps its
// params and renderer.
package com.fenverio.video.vrlib;

import com.fenverio.video.vrlib.common.PanoParams;

public class GestureController {
    private final PanoParams params;
    private final VrRenderer renderer;

    public GestureController(PanoParams params, VrRenderer renderer) {
        this.params = params;
        this.renderer = renderer;
    }
}
