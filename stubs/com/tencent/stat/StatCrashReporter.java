package com.tencent.stat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Tencent statistics' StatCrashReporter (not served; an analytics service). It keeps
 * its switches; with Java crash handling on, it installs an uncaught-exception handler that tells
 * each added callback of the crash and then hands it to the handler it replaced. Native crashes
 * need the SDK's native library, which is not here.
 */
public class StatCrashReporter {

    private static StatCrashReporter sInstance;

    private final List<StatCrashCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private volatile boolean mJavaCrashHandlerStatus;
    private boolean mJniNativeCrashStatus;
    private boolean mHandlerInstalled;

    public static synchronized StatCrashReporter getStatCrashReporter(Context context) {
        if (sInstance == null) {
            sInstance = new StatCrashReporter();
        }
        return sInstance;
    }

    public synchronized void setJavaCrashHandlerStatus(boolean status) {
        mJavaCrashHandlerStatus = status;
        if (status && !mHandlerInstalled) {
            final Thread.UncaughtExceptionHandler replaced = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    if (mJavaCrashHandlerStatus) {
                        for (StatCrashCallback callback : mCallbacks) {
                            callback.onJavaCrash(thread, throwable);
                        }
                    }
                    if (replaced != null) {
                        replaced.uncaughtException(thread, throwable);
                    }
                }
            });
            mHandlerInstalled = true;
        }
    }

    public boolean getJavaCrashHandlerStatus() {
        return mJavaCrashHandlerStatus;
    }

    public void setJniNativeCrashStatus(boolean status) {
        mJniNativeCrashStatus = status;
    }

    public boolean getJniNativeCrashStatus() {
        return mJniNativeCrashStatus;
    }

    public void addCrashCallback(StatCrashCallback callback) {
        mCallbacks.add(callback);
    }
}
