package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

/**
 * Stand-in for React Native's ReactInstanceManager. It creates the React context (one
 * ReactApplicationContext with every package's native modules and view managers) and hands the
 * host activity's resume and results on to it. No JavaScript engine runs: the JavaScript side is
 * whoever calls the modules.
 */
public class ReactInstanceManager {

    private final ReactNativeHost mHost;
    private ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(ReactNativeHost host) {
        mHost = host;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void createReactContextInBackground() {
        ReactApplicationContext context = new ReactApplicationContext(mHost.getApplication());
        for (ReactPackage reactPackage : mHost.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                context.registerNativeModule(module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                context.registerViewManager(manager);
            }
        }
        mCurrentReactContext = context;
    }

    public void onHostResume(Activity activity) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onHostResume(activity);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mCurrentReactContext != null) {
            mCurrentReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
