/*
 * Lets JavaScript set this device's JPush alias through a promise-returning method named
 * registerAlias.
 */
package com.selrara.chame.react;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class JPushReactModule extends ReactContextBaseJavaModule {

    public JPushReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "JPushBridge";
    }

    /**
     * 注册推送消息别名
     */
    @ReactMethod
    public void registerAlias(String alias, Promise promise) {
        // The call uses sequence 0 and the promise resolves with null at once, without waiting for
        // the alias result.
        JPushInterface.setAlias(getReactApplicationContext(), 0, alias);
        promise.resolve(null);
    }
}
