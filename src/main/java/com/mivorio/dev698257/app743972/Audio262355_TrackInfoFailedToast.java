/*
 * A Runnable that shows a long unable_to_get_track_info toast for its Audio262355 activity. It
 * does not change the track-info fields or the pending task.
 */
package com.mivorio.dev698257.app743972;

import android.widget.Toast;

final class Audio262355_TrackInfoFailedToast implements Runnable {
    final Audio262355 outer;

    Audio262355_TrackInfoFailedToast(Audio262355 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
