package com.facebook.react.bridge;

/**
 * Stand-in for React Native's WritableArray: an array handed to JavaScript.
 */
public interface WritableArray {
    void pushMap(WritableMap map);
}
