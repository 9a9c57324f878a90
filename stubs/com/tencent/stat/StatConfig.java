package com.tencent.stat;

/**
 * Stand-in for Tencent statistics' StatConfig (not served; an analytics service): keeps the
 * settings it is given.
 */
public class StatConfig {

    private static boolean sDebugEnable;
    private static StatReportStrategy sStatSendStrategy;
    private static int sSendPeriodMinutes;

    public static void setDebugEnable(boolean debugEnable) {
        sDebugEnable = debugEnable;
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        sStatSendStrategy = strategy;
    }

    public static StatReportStrategy getStatSendStrategy() {
        return sStatSendStrategy;
    }

    public static void setSendPeriodMinutes(int minutes) {
        sSendPeriodMinutes = minutes;
    }

    public static int getSendPeriodMinutes() {
        return sSendPeriodMinutes;
    }
}
