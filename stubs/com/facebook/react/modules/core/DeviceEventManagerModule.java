package com.facebook.react.modules.core;

/**
 * Stand-in for React Native's DeviceEventManagerModule: only its JavaScript module
 * RCTDeviceEventEmitter, which ReactContext.getJSModule gives.
 */
public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
