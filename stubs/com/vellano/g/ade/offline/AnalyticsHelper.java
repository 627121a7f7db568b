package com.vellano.g.ade.offline;

import android.content.Context;

/**
 * Stand-in for the analytics service. It keeps only the on/off switch, which the About screen
 * reads to show its analytics notice; no events are recorded or sent.
 */
public final class AnalyticsHelper {
    private static volatile boolean enabled;

    private AnalyticsHelper() {
    }

    public static void enable(final Context context) {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
