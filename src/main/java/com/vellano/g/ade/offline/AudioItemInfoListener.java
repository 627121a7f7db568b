/*
 * Takes the track info requested for one AudioItem and copies it into the outer Audio489994's
 * track-info fields, then closes the getting-track-info progress dialog and opens the track-info
 * dialog.
 */
package com.vellano.g.ade.offline;

final class AudioItemInfoListener implements InfoListener {
    final Audio489994 outer;
    final AudioItem item;

    AudioItemInfoListener(Audio489994 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
			
	/*
	 * Called with the requested track info
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	    // Got track info, stop progress spinner and
	    // show dialog.
	    outer.removeDialog(Audio489994.DIALOG_GETTING_TRACK_INFO);
	    outer.endTrackInfoLookup();
	    outer.trackInfoTitle = item.title;
	    // When trackInfo is null, the dialog still opens, with artist, album and year blank and
	    // only the item's title and description filled in.
	    if (null != trackInfo) {
	        outer.trackInfoArtist = trackInfo.artist;
	        outer.trackInfoAlbum = trackInfo.album;
	        outer.trackInfoYear = trackInfo.year;
	    }
	    else {
	        outer.trackInfoArtist = "";
	        outer.trackInfoAlbum = "";
	        outer.trackInfoYear = "";
	    }
	    // The Shoutcast field is cleared on every call, whatever info arrived.
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = item.description;
	
	    outer.refreshTrackInfoViews();
	    outer.showingTrackInfo = true;
	    outer.resetTrackInfoScroll();
	    outer.showDialog(Audio489994.DIALOG_TRACK_INFO);
	}
}
