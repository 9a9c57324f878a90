/*
 * A native module that registers with React Native under the name "AppReactModule" and declares no
 * methods of its own for JavaScript.
 */
package com.selrara.chame.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class AppReactModule extends ReactContextBaseJavaModule {

    public AppReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppReactModule";
    }
}
