package com.selrara.chame;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

/**
 * JavaScript's side in the tests: a promise that a native call settles, and the events that
 * native code emitted.
 */
public class JavaScriptSide implements Promise {

    public boolean settled;
    public Object value;
    public String code;
    public String message;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    @Override
    public void reject(String code, String message) {
        this.code = code;
        this.message = message;
        settled = true;
    }

    @Override
    public void reject(String message) {
        reject(null, message);
    }

    /**
     * The data of each event of that name that the React context emitted, in order.
     */
    public static List<Object> events(ReactContext context, String name) {
        List<Object> data = new ArrayList<>();
        for (Object[] event : context.getEmittedEvents()) {
            if (name.equals(event[0])) {
                data.add(event[1]);
            }
        }
        return data;
    }
}
