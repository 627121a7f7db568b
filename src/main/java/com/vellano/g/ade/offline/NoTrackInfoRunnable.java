/*
 * Runnable bound to one Audio480385 activity; running it tells the user, on that activity, that
 * track info could not be obtained.
 */
package com.vellano.g.ade.offline;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable {
    final Audio480385 outer;

    NoTrackInfoRunnable(Audio480385 audio480385) {
        this.outer = audio480385;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
