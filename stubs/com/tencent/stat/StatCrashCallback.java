package com.tencent.stat;

/**
 * Stand-in for Tencent statistics' StatCrashCallback (not served): told of each crash.
 */
public interface StatCrashCallback {
    void onJniNativeCrash(String tombstoneMsg);

    void onJavaCrash(Thread thread, Throwable throwable);
}
