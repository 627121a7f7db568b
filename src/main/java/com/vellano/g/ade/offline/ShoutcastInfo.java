package com.vellano.g.ade.offline;

/**
 * A SHOUTcast server's status, as its /7.html page gives it.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    /** 0 when the server has no source, i.e. the station is offline. */
    public int serverStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared "no information" instance; callers compare with it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * Parses a /7.html page: its text without tags is currentListeners,serverStatus,peakListeners,
     * maxListeners,uniqueListeners,bitrate,songTitle, and the song title may itself contain
     * commas. Returns null when the page is not in that form.
     */
    static ShoutcastInfo parse(final String page) {
        final String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        final ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.serverStatus = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        }
        catch (NumberFormatException ex) {
            return null;
        }
        info.songTitle = values[6];
        return info;
    }
}
