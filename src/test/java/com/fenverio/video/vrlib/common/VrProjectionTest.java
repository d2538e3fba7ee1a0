package com.fenverio.video.vrlib.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The GL views' projection keeps the picture's aspect ratio (more cases in GlStreamViewsTest). */
@RunWith(RobolectricTestRunner.class)
public class VrProjectionTest {

    @Test
    public void aspectRules() {
        float[] m = new float[16];
        float[] identity = new float[16];
        android.opengl.Matrix.setIdentityM(identity, 0);
        // no frame yet: nothing to keep
        VrProjection.calculateMatrix(0, 0, 1920, 1080, 3, m);
        assertArrayEquals(identity, m, 0);
        // fill: a picture wider than the view fits the view's width, with bars above and below
        VrProjection.calculateMatrix(2100, 900, 1920, 1080, 3, m);
        assertEquals(1f, m[0], 1e-4f);
        assertEquals(1920f / 2100 * 900 / 1080, m[5], 1e-4f);
    }
}
