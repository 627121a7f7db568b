/*
 * Shows the track-info dialog for one item using only its title and description, blanking the
 * artist, album, year and Shoutcast fields; run() swaps dialog 3 for dialog 2 on the outer screen.
 */
package com.vellano.g.ade.offline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio480385 outer;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio480385 audio480385, AudioItem audioItem) {
        this.outer = audio480385;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.endTrackInfoLookup();
        this.outer.resetTrackInfoScroll();
        // All six fields are written before refreshTrackInfoViews, so the views show this item's
        // values and not those left by an earlier item.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
