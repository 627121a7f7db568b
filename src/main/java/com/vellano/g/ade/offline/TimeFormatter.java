package com.vellano.g.ade.offline;

import java.util.Locale;

/**
 * Formats a play time in milliseconds as "m:ss", the form the player bar shows.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(final int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
