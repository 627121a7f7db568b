/*
 * Closes the progress dialog for a track info lookup and shows a long toast saying the info could
 * not be fetched.
 */
package com.vellano.g.ade.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio489992 owner;
	
	TrackInfoErrorRunnable(Audio489992 activity){
		owner = activity;
	}
	
	@Override
	public final void run(){
		owner.removeDialog(Audio489992.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
