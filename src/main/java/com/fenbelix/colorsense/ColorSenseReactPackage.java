/*
 * A React Native package that gives the bridge one native module. Each createNativeModules call
 * builds a fresh ColorSenseNativeModule around the given context in a fixed-size list, and
 * createViewManagers returns the immutable empty list.
 */
package com.fenbelix.colorsense;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exposes the colour sensor module, LSColorSense, to JavaScript. It provides no native views.
 */
public class ColorSenseReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new ColorSenseNativeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
