package com.vellano.g.ade.offline;

/**
 * Artist, album and year read from a track's tags; a missing tag is null.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
