package com.facebook.react;

/**
 * Stand-in for React Native's ReactApplication (React Native's Java side is served only with
 * native libraries that no JVM here loads): an Application that hosts a ReactNativeHost.
 */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
