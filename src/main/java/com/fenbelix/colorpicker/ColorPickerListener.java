/*
 * Callback that receives each picked colour and whether a user gesture caused it.
 */
package com.fenbelix.colorpicker;

/**
 * Color Picker listener.
 */
public interface ColorPickerListener {

    void onColorSelected(ColorEnvelope envelope, boolean fromUser);
}
