package com.vellano.g.ade.offline;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The player bar's times: whole seconds as m:ss, minutes going on past an hour.
 */
public class TimeFormatterTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("0:09", TimeFormatter.format(9000));
        assertEquals("1:01", TimeFormatter.format(61000));
        assertEquals("62:05", TimeFormatter.format(3725000));
    }
}
