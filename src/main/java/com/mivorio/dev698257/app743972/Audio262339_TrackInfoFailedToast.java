/*
 * As a Runnable bound to its Audio262339 activity, removes the GET_TRACK_INFO_DIALOG_ID dialog and
 * shows a long unable_to_get_track_info toast, changing no track-info fields.
 */
package com.mivorio.dev698257.app743972;

import android.widget.Toast;

final class Audio262339_TrackInfoFailedToast implements Runnable {
	final Audio262339 outer;

	Audio262339_TrackInfoFailedToast(final Audio262339 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio262339.GET_TRACK_INFO_DIALOG_ID);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
