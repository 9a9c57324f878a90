/*
 * Records the class name of each resumed activity, repeats included, in a list never cleared, and
 * sends nothing, unlike the SDK, which reports visits.
 */
package com.tencent.stat;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Tencent statistics' StatService (not served; an analytics service): once the app
 * registers, it keeps each page (activity) that the user visits, where a report would send it.
 */
public class StatService {

    private static final List<String> sVisitedPages = new CopyOnWriteArrayList<>();

    public static void registerActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                sVisitedPages.add(activity.getClass().getName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static List<String> getVisitedPages() {
        return sVisitedPages;
    }
}
