package com.vellano.g.ade.offline;

/**
 * Fills owner's track info fields for item and shows dialog 2.
 */
final class TrackInfoCallback implements InfoListener
{
	final Audio489992 owner;
	final AudioItem   item;
	
	TrackInfoCallback(Audio489992 paramAudio489992, AudioItem paramAudioItem){
		owner = paramAudio489992;
		item  = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo){
		owner.removeDialog(3);
		owner.hideInfoProgress();
		owner.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set to empty strings so values from an
		// earlier track are not shown.
		if (paramTrackInfo != null) {
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoYear = paramTrackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateAutoInfoDialog();
		owner.showDialog(2);
	}
}
