package com.mivorio.dev698257.app743972;

import java.util.Locale;

/** Formats a track position or duration for the time labels of the music controls. */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as m:ss (minutes are not wrapped into hours: 65:04). A negative value, which
	 * the service uses for "none", gives 0:00.
	 */
	public static String format(int millis) {
		final int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
