/*
 * Copies artist, album and year from a lookup result into the owner's fields, using empty strings
 * when the result is null, then refreshes the views and shows the dialog.
 */
package com.vellano.g.ade.offline;

/**
 * Fills owner's track info fields for item and shows the track info dialog.
 */
final class TrackInfoCallback implements InfoListener
{
	final Audio489992 owner;
	final AudioItem   item;
	
	TrackInfoCallback(Audio489992 activity, AudioItem audioItem){
		owner = activity;
		item  = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo){
		owner.removeDialog(Audio489992.DIALOG_GETTING_TRACK_INFO);
		owner.endTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always blank on this path, and the description comes from item rather
		// than from trackInfo.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetTrackInfoScroll();
		owner.showDialog(Audio489992.DIALOG_TRACK_INFO);
	}
}
