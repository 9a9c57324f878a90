/*
 * Callback that receives a rectangle when a matrix changes.
 */
package com.fenbelix.colorpicker.view.photoview;

import android.graphics.RectF;

public interface OnMatrixChangedListener {

    void onMatrixChanged(RectF rect);
}
