/*
 * View manager, exposed as RCTColorPicker, that creates ColorPickerView instances, sets their
 * palette from the backgroundImage prop and relays picked colours to JavaScript. It registers
 * itself as the colour listener of every view it creates, so all of them report through one
 * onColorSelected. That method emits a global onColorSelected device event with r, g and b,
 * carrying neither a view identity nor the fromUser flag.
 */
package com.fenbelix.colorpicker;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ColorPickerRCTView extends SimpleViewManager<ColorPickerView> implements ColorPickerListener {

    /**
     * The application context, kept because events go out through its device event emitter rather
     * than through a view's themed context.
     */
    private ReactApplicationContext reactContext;

    public ColorPickerRCTView(ReactApplicationContext context) {
        this.reactContext = context;
    }

    @Override
    public String getName() {
        return "RCTColorPicker";
    }

    @Override
    protected ColorPickerView createViewInstance(ThemedReactContext reactContext) {
        ColorPickerView rctColorPicker = new ColorPickerView(reactContext);
        rctColorPicker.setColorListener(this);
        return rctColorPicker;
    }

    @ReactProp(name = "backgroundImage")
    public void setBackgroundImage(ColorPickerView view, String  backgroundImage) {
        if (backgroundImage != null) {
            backgroundImage = backgroundImage.replace("file://", "");
        }
        view.setPaletteDrawable(Drawable.createFromPath(backgroundImage));
    }

    @Override
    public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
        WritableMap params = Arguments.createMap();
        int c = envelope.getColor();
        // Alpha is dropped; only the three colour channels reach JavaScript.
        params.putInt("r", Color.red(c));
        params.putInt("g", Color.green(c));
        params.putInt("b", Color.blue(c));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(
                "onColorSelected",
                params
        );
    }
}
