package com.mivorio.dev698257.app743972;

import android.widget.Toast;

final class Audio262339_TrackInfoFailedToast implements Runnable {
	final Audio262339 outer;

	Audio262339_TrackInfoFailedToast(final Audio262339 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
