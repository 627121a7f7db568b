package com.vellano.g.ade.offline;

import android.content.Context;

/**
 * The user's podcast playback settings. Streaming is the only playback mode there is.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlaybackMode getPlaybackMode(final Context context) {
        return PlaybackMode.STREAM;
    }
}
