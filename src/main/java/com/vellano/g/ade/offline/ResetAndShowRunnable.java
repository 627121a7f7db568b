/*
 * Resets the owner's track info to the item's own title and description, with blank artist, album,
 * year and shoutcast text, then shows the track info dialog.
 */
package com.vellano.g.ade.offline;

final class ResetAndShowRunnable implements Runnable
{
	final Audio489992 owner;
	final AudioItem item;
	
	ResetAndShowRunnable(Audio489992 activity, AudioItem audioItem){
		owner = activity;
		item  = audioItem;
	}

	@Override
	public final void run(){
	    	// The progress dialog is removed before the track info dialog is shown.
	    	owner.removeDialog(Audio489992.DIALOG_GETTING_TRACK_INFO);
	    	owner.endTrackInfoLookup();
	    	owner.resetTrackInfoScroll();
	    	owner.trackInfoTitle = item.title;
	    	owner.trackInfoArtist = "";
	    	owner.trackInfoAlbum = "";
	    	owner.trackInfoYear = "";
	    	owner.trackInfoShoutcast = "";
	    	owner.trackInfoDescription = item.description;
	    	// Views are refreshed only after every field is assigned, so the dialog opens showing
	    	// the new values.
	    	owner.refreshTrackInfoViews();
	    	owner.showingTrackInfo = true;
	    	owner.showDialog(Audio489992.DIALOG_TRACK_INFO);
	}
}
