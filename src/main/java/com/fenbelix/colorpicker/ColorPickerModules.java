package com.fenbelix.colorpicker;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class ColorPickerModules extends ReactContextBaseJavaModule {

    public ColorPickerModules(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript finds this module by this name, so renaming it breaks existing callers.
        return "LSColorExtracta";
    }

    @ReactMethod
    public void colorExtracta(ReadableMap readMap, Promise promise) {

    }

}
