package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Stand-in for React Native's ReactNativeHost: holds the app's packages and the one
 * ReactInstanceManager that creates the React context from them.
 */
public abstract class ReactNativeHost {

    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(this);
        }
        return mReactInstanceManager;
    }

    protected Application getApplication() {
        return mApplication;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSMainModuleName();
}
