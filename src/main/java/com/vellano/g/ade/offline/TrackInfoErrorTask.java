package com.vellano.g.ade.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio489994 outer;

    TrackInfoErrorTask(Audio489994 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // The progress dialog is removed before the toast, as in the success paths.
        outer.removeDialog(Audio489994.DIALOG_GETTING_TRACK_INFO);
        Toast
            .makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
            .show();
    }
}
