/*
 * Callback for a tap on an ImageView's photo, with the tap's x and y.
 */
package com.fenbelix.colorpicker.view.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    void onPhotoTap(ImageView view, float x, float y);
}
