package com.selrara.chame.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * The state of this app's process, as ActivityManager reports it.
 */
public class AppUtil {

    /**
     * Whether this app's process is in the foreground.
     */
    public static boolean isForeground(Context context) {
        ActivityManager.RunningAppProcessInfo process = findProcess(context);
        return process != null
                && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Whether this app's process is running at all.
     */
    public static boolean isRunning(Context context) {
        return findProcess(context) != null;
    }

    private static ActivityManager.RunningAppProcessInfo findProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (context.getPackageName().equals(process.processName)) {
                    return process;
                }
            }
        }
        return null;
    }
}
