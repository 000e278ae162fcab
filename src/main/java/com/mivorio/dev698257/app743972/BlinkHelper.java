package com.mivorio.dev698257.app743972;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second on the main thread between start() and stop(); the screens use
 * it to blink the current time label while playback is paused.
 */
public final class BlinkHelper {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				blink.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public BlinkHelper(Runnable blink) {
		this.blink = blink;
	}

	/** Starts blinking; a second start while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
