/*
 * Keeps native modules and view managers by name, so a later one of the same name replaces the
 * earlier one. getJSModule always gives an event recorder, so any other interface throws
 * ClassCastException, whereas React Native reaches JavaScript.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for React Native's ReactContext. With no JavaScript engine, each event emitted through
 * RCTDeviceEventEmitter is kept, in order, as {name, data}, where JavaScript's side reads it.
 */
public class ReactContext extends ContextWrapper {

    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final List<Object[]> mEmittedEvents = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> mNativeModules = new ConcurrentHashMap<>();
    private final Map<String, ViewManager> mViewManagers = new ConcurrentHashMap<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> mEmittedEvents.add(new Object[]{eventName, data});
        return jsInterface.cast(emitter);
    }

    public List<Object[]> getEmittedEvents() {
        return mEmittedEvents;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    public ViewManager getViewManager(String name) {
        return mViewManagers.get(name);
    }

    public void registerNativeModule(NativeModule module) {
        mNativeModules.put(module.getName(), module);
    }

    public void registerViewManager(ViewManager manager) {
        mViewManagers.put(manager.getName(), manager);
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
