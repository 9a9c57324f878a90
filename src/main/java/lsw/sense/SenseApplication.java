/*
 * Static holder for one shared Context; getAppContext returns null until initialize has stored it.
 */
package lsw.sense;

import android.content.Context;

public class SenseApplication {

    private static Context mContext;

    public static void initialize(final Context context) {
        mContext = context;
    }

    public static Context getAppContext() {
        return mContext;
    }
}
