/*
 * Package-private callback for raw gestures: drag deltas, a fling's start point and velocity, and
 * a scale factor about a focus point.
 */
package com.fenbelix.colorpicker.view.photoview;

interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX,
                 float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
