package com.fenverio.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.fenverio.utils.TouchFilter;

/**
 * The touch handling GestureCallback hands out: a pinch zooms the picture, a single tap rotates it
 * by 90 degrees.
 */
public class GestureHandler implements TouchFilter {
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public GestureHandler(Activity activity, final GestureCallback gestureCallback) {
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the previous scale event, since onScale returns true,
                // so the callback multiplies it into its current zoom.
                gestureCallback.adjustZoom(detector.getScaleFactor());
                return true;
            }
        });
        tapDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                gestureCallback.rotateImage();
                return true;
            }
        });
    }

    /**
     * Every event goes to the pinch detector; taps are only looked for while no pinch runs, so
     * lifting the fingers after a pinch does not rotate.
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = scaleDetector.onTouchEvent(event);
        // Checked after the pinch detector has seen this event, so the event that starts a pinch
        // is already kept from the tap detector.
        if (!scaleDetector.isInProgress()) {
            handled = tapDetector.onTouchEvent(event);
        }
        // While no pinch runs, the result is the tap detector's alone.
        return handled;
    }
}
