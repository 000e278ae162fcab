/*
 * As a Runnable bound to its Audio262338 activity, removes the DIALOG_TRACK_INFO_PROGRESS dialog
 * and shows a long unable_to_get_track_info toast; track-info fields stay untouched.
 */
package com.mivorio.dev698257.app743972;

import android.widget.Toast;

final class Audio262338_TrackInfoFailedToast implements Runnable {
	final Audio262338 outer;

	Audio262338_TrackInfoFailedToast(final Audio262338 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio262338.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
