package cn.jpush.android.api;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for JPush's JPushInterface: its Android SDK is not served, and it is a push service.
 * It keeps what the app gives it (the alias of each app, which the push service would target) and
 * sends nothing; the push broadcasts that the service would send are the service's part.
 */
public class JPushInterface {

    private static final Map<String, String> sAliases = new ConcurrentHashMap<>();
    private static boolean sDebugMode;
    private static Context sContext;

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void setAlias(Context context, int sequence, String alias) {
        sAliases.put(context.getPackageName(), alias);
    }

    /**
     * The alias that the push service holds for the app of this context.
     */
    public static String getAlias(Context context) {
        return sAliases.get(context.getPackageName());
    }
}
