/*
 * Receives the tags read for one item and shows them in dialog 2 of the outer screen, after
 * removing dialog 3 and ending the track-info lookup; title and description always come from the
 * item, artist, album and year from the tags.
 */
package com.vellano.g.ade.offline;

final class TrackInfoListener implements InfoListener {
    final Audio480385 outer;

    final AudioItem item;

    TrackInfoListener(Audio480385 audio480385, AudioItem audioItem) {
        this.outer = audio480385;
        this.item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2. The title and description come from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.endTrackInfoLookup();
        this.outer.trackInfoTitle = this.item.title;
        // info is null when the tags could not be read; empty strings are then written so the
        // views show blanks.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // Here the scroll is reset after the fields are filled and the views refreshed, just
        // before the dialog is shown.
        this.outer.resetTrackInfoScroll();
        this.outer.showDialog(2);
    }
}
