/*
 * Callbacks for drag deltas, pinch scale with its focus point, and fling start position with
 * velocity.
 */
package com.cyvelio.microscope.view.gestures;

public interface OnGestureListener {

    void onDrag(float _dx, float _dy);

    void onScale(float _scaleFactor, float _focusX, float _focusY);

    void onFling(float _startX, float _startY, float _velocityX, float _velocityY);
}
