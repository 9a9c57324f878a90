/*
 * Extends HashMap, so Map methods apply; getInt, getDouble and getBoolean throw
 * NullPointerException on a missing key.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Stand-in for React Native's JavaOnlyMap: a plain HashMap behind ReadableMap and WritableMap.
 */
public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {

    @Override
    public boolean hasKey(String name) {
        return containsKey(name);
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    @Override
    public String getString(String name) {
        return (String) get(name);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }
}
