package com.facebook.react.bridge;

/**
 * Stand-in for React Native's ReadableMap: a map that JavaScript passed in.
 */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);
}
