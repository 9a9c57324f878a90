package com.facebook.react.bridge;

/**
 * Stand-in for React Native's Promise: the answer to a JavaScript call, which JavaScript's side
 * implements.
 */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String message);
}
