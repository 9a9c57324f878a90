package com.fenbelix.colorpicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class ColorPickerModules extends ReactContextBaseJavaModule {

    public ColorPickerModules(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "LSColorExtracta";
    }

    @ReactMethod
    public void colorExtracta(ReadableMap readMap, Promise promise) {
        // Resolves the average colour of the picture file that url names, with the keys of
        // onColorSelected.
        Bitmap bitmap = null;
        if (readMap != null && readMap.hasKey("url")) {
            bitmap = BitmapFactory.decodeFile(readMap.getString("url").replace("file://", ""));
        }
        if (bitmap == null) {
            promise.reject("-1", "no picture");
            return;
        }
        // One int per pixel, row after row; getPixels is given a stride equal to the width, so
        // rows sit back to back.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Long sums avoid int overflow: a 4000x4000 all-white image sums 16,000,000 x 255 =
        // 4,080,000,000 per channel, above the int maximum.
        long r = 0, g = 0, b = 0;
        for (int pixel : pixels) {
            r += Color.red(pixel);
            g += Color.green(pixel);
            b += Color.blue(pixel);
        }
        WritableMap params = Arguments.createMap();
        // Integer division truncates, so a red sum of 767 over 6 pixels gives 127; alpha is never
        // read.
        params.putInt("r", (int) (r / pixels.length));
        params.putInt("g", (int) (g / pixels.length));
        params.putInt("b", (int) (b / pixels.length));
        promise.resolve(params);
    }

}
