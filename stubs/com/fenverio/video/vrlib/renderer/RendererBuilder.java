// Stand-in for the VR library's RendererBuilder (com.fenverio.video.vrlib, not in the tree): builds
// a VrRenderer for the given params and scene controller.
package com.fenverio.video.vrlib.renderer;

import com.fenverio.video.vrlib.SceneController;
import com.fenverio.video.vrlib.VrRenderer;
import com.fenverio.video.vrlib.common.PanoParams;

public class RendererBuilder {
    private PanoParams params;
    private SceneController sceneController;
    private boolean enabled;

    public static RendererBuilder newBuilder() {
        return new RendererBuilder();
    }

    public RendererBuilder setParams(PanoParams params) {
        this.params = params;
        return this;
    }

    public RendererBuilder setSceneController(SceneController sceneController) {
        this.sceneController = sceneController;
        return this;
    }

    public RendererBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /** The stand-in has one kind of renderer: the type is not looked at. */
    public RendererBuilder setType(int type) {
        return this;
    }

    public VrRenderer build() {
        return new VrRenderer(params, sceneController, enabled);
    }
}
