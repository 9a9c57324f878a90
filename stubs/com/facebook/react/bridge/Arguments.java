package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Arguments: creates the maps and arrays handed to JavaScript.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
