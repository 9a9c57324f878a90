/*
 * Callback for a drag, given as x and y deltas.
 */
package com.fenbelix.colorpicker.view.photoview;

public interface OnViewDragListener {

    void onDrag(float dx, float dy);
}
