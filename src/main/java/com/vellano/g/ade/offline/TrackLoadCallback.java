/*
 * Passes shoutcast info for item on to the owner's track info display and, for some error codes,
 * records the URL of a failed download.
 */
package com.vellano.g.ade.offline;

final class TrackLoadCallback implements TrackListeners.DownloadListener
{
	final Audio489992	owner;
	final AudioItem	item;
	
	TrackLoadCallback(Audio489992 activity, AudioItem audioItem){
		owner = activity;
		item  = audioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo){
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String url, int code){
		// Only codes -3 and -1 keep the url; other codes are ignored.
		if (code == -3 || code == -1)
			owner.lastBadUrl = url;
	}
}
