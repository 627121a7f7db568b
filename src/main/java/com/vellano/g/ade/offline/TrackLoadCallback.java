package com.vellano.g.ade.offline;

/**
 * Passes loaded stream info for its item to owner.
 */
final class TrackLoadCallback implements TrackListeners.DownloadListener
{
	final Audio489992	owner;
	final AudioItem	item;
	
	TrackLoadCallback(Audio489992 paramAudio489992, AudioItem paramAudioItem){
		owner = paramAudio489992;
		item  = paramAudioItem;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo){
		owner.showTrackInfo(item, paramShoutcastInfo);
	}
	
	@Override
	public final void onError(String paramString, int paramInt){
		// Only codes -3 and -1 keep the message; other codes are ignored.
		if (paramInt == -3 || paramInt == -1)
			owner.lastBadHtml = paramString;
	}
}
