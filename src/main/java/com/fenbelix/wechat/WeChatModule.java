/*
 * A native module that registers with React Native under the name "WeChatModule" and declares no
 * methods of its own for JavaScript.
 */
package com.fenbelix.wechat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class WeChatModule extends ReactContextBaseJavaModule {

    public WeChatModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WeChatModule";
    }
}
