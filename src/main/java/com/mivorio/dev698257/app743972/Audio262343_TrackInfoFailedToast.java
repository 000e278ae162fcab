/*
 * A Runnable that tells the user of an Audio262343 activity that track info could not be fetched,
 * leaving the track-info fields unchanged.
 */
package com.mivorio.dev698257.app743972;

import android.widget.Toast;

final class Audio262343_TrackInfoFailedToast implements Runnable {
	final Audio262343 outer;
	
	Audio262343_TrackInfoFailedToast(Audio262343 activity) {
		outer = activity;
	}
	
	public final void run() {
		// Closes dialog 3 before showing the long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
