package com.fenbelix.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture, the palette. A touch on it tells the listener the colour of the picture's pixel
 * under the finger.
 */
public class ColorPickerView extends ImageView {

    private ColorPickerListener colorListener;

    public ColorPickerView(Context context) {
        super(context);
    }

    public void setColorListener(ColorPickerListener colorListener) {
        this.colorListener = colorListener;
    }

    public void setPaletteDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || colorListener == null) {
            return false;
        }
        // From the view's coordinates to the drawable's, then to the bitmap's pixels.
        float[] point = {event.getX() - getPaddingLeft(), event.getY() - getPaddingTop()};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int x = (int) (point[0] * bitmap.getWidth() / drawable.getIntrinsicWidth());
        int y = (int) (point[1] * bitmap.getHeight() / drawable.getIntrinsicHeight());
        // The colour follows the finger while it is down; lifting it picks nothing new.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            return true;
        }
        int color = bitmap.getPixel(x, y);
        int[] argb = {Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        colorListener.onColorSelected(
                new ColorEnvelope(color, String.format("%08X", color), argb), true);
        return true;
    }
}
