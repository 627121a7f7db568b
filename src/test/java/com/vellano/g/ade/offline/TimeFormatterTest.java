package com.vellano.g.ade.offline;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The player bar's times past a minute, which the playback tests' 5 s tracks never reach: minutes
 * go on past an hour, seconds keep two digits.
 */
public class TimeFormatterTest {

    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("62:05", TimeFormatter.format(3725000));
    }
}
