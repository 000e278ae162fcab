package com.mivorio.dev698257.app743972;

import android.widget.Toast;

final class Audio262338$19 implements Runnable {
	final Audio262338 this$0;

	Audio262338$19(final Audio262338 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
