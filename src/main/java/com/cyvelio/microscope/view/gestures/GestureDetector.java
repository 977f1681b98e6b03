/*
 * Touch-gesture contract that takes MotionEvents in, reports whether scaling is active and
 * notifies one listener.
 */
package com.cyvelio.microscope.view.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent event);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);
}
