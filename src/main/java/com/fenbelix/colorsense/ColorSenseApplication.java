/*
 * Static holder of the application Context. init stores the context, initializes the sensor
 * library and creates the ConnectionManager singleton; getContext returns null until init has run.
 */
package com.fenbelix.colorsense;

import android.content.Context;

import com.fenbelix.colorsense.controllers.ConnectionManager;

import lsw.sense.SenseApplication;

public class ColorSenseApplication {

    private static Context mContext;

    public static void init(Context context) {
        mContext = context;

        SenseApplication.initialize(mContext);
        ConnectionManager.getInstance();
    }

    public static Context getContext() {
        return mContext;
    }
}
