package com.vellano.g.ade.offline;

/**
 * How tracks are played; streaming is the only mode.
 */
public enum PlaybackMode {
    STREAM
}
