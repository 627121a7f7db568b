package com.vellano.g.ade.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio489994 outer;

    TrackInfoErrorTask(Audio489994 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the success paths.
        outer.removeDialog(3);
        Toast
            .makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
            .show();
    }
}
