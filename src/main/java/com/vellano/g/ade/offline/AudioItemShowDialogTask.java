/*
 * Closes the getting-track-info progress dialog and opens the track-info dialog for one AudioItem,
 * showing only its title and description.
 */
package com.vellano.g.ade.offline;

final class AudioItemShowDialogTask implements Runnable {
    final Audio489994 outer;
    final AudioItem item;

    AudioItemShowDialogTask(Audio489994 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio489994.DIALOG_GETTING_TRACK_INFO);
        outer.endTrackInfoLookup();
        // Runs the same steps as AudioItemInfoListener with null info, except that the scroll is
        // reset before the fields are filled.
        outer.resetTrackInfoScroll();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio489994.DIALOG_TRACK_INFO);
    }
}
