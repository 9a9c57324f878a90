package com.tencent.stat;

/**
 * Stand-in for Tencent statistics' StatReportStrategy (not served; an analytics service): when
 * statistics are sent.
 */
public enum StatReportStrategy {
    PERIOD
}
