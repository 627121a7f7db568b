/*
 * Writes one AudioItem to a Parcel, rewinds, reads it back through CREATOR and checks each field,
 * including the unset album and the live-stream source.
 */
package com.vellano.g.ade.offline;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * An AudioItem comes back from a parcel (as in a saved instance state or an intent) unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        final AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "A stream", AudioItem.Source.STREAM);
        // artist and year are set after construction and album is left unset, so a null field is
        // round-tripped too.
        item.artist = "Artist";
        item.year = "2019";
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would read from the end of the written
        // data.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        // The copy is read before recycle, so freeing the parcel cannot affect the checks.
        parcel.recycle();

        assertEquals("http://127.0.0.1/live", copy.url);
        assertEquals("Live", copy.title);
        assertEquals("A stream", copy.description);
        assertEquals("Artist", copy.artist);
        // album was never set and must come back null; an empty string would fail this check.
        assertNull(copy.album);
        assertEquals("2019", copy.year);
        // The STREAM source must come back as one that reports a live stream.
        assertTrue(copy.source.isLiveStream());
    }
}
