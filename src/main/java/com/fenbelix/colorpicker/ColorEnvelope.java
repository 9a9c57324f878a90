/*
 * Holds one picked colour as its packed int, a hex string and a channel array, all set once in the
 * constructor; getRgbString derives "red,green,blue" text from the packed int alone.
 */
package com.fenbelix.colorpicker;

import android.graphics.Color;

/**
 * Color Envelope.
 */
public class ColorEnvelope {
    
    private int color;

    private String hexCode;

    private int[] rgb;

    public ColorEnvelope(int color, String hexCode, int[] argb) {
        this.color = color;
        this.hexCode = hexCode;
        this.rgb = argb;
    }

    public int getColor() {
        return color;
    }

    public String getHexCode() {
        return hexCode;
    }
    
    public int[] getRgb() {
        return rgb;
    }
    
    public String getRgbString() {
        return Color.red(color) + "," + Color.green(color) + "," + Color.blue(color);
    }
}
