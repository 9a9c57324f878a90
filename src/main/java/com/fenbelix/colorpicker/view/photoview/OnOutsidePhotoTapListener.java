/*
 * Callback for a tap on an ImageView that lands outside its photo.
 */
package com.fenbelix.colorpicker.view.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {

    void onOutsidePhotoTap(ImageView imageView);
}
