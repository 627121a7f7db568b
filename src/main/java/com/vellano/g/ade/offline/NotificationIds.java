package com.vellano.g.ade.offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent keeps its own extras. The count starts from
 * the clock, so codes from an earlier run of the process are not handed out again.
 */
public final class NotificationIds {
    private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    private NotificationIds() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
