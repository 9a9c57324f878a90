package com.facebook.react.uimanager;

import android.view.View;

/**
 * Stand-in for React Native's ViewManager: JavaScript finds it by name, and the renderer has it
 * create a view and then sets the view's @ReactProp props on it.
 */
public abstract class ViewManager<T extends View> {

    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
