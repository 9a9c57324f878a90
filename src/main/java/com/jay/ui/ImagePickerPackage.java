/*
 * A React Native package that gives the bridge one native module. Each createNativeModules call
 * builds a new ImagePickerModule around the given context in a fixed-size list, and
 * createViewManagers returns the immutable empty list.
 */
package com.jay.ui;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Exposes the photo picker module, ImagePickerAndroid, to JavaScript. It provides no native views.
 */
public class ImagePickerPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new ImagePickerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
