package com.mivorio.dev698257.app743972;

/** When InterstitialHelperBase.showAd runs the caller's action (an ad that is not shown always runs it at once). */
public final class AdState {

	/** The action runs before the ad is shown. */
	public static final int RUN_BEFORE_SHOW = 0;
	/** The action runs right after the ad is shown. */
	public static final int RUN_AFTER_SHOW = 1;
	/** The action waits until the ad is ready (advanceWhenReady). */
	public static final int RUN_WHEN_READY = 2;
	/** The action waits until the ad is ready or dismissed (advanceWhenReady or advanceWhenDismissed). */
	public static final int RUN_WHEN_READY_OR_DISMISSED = 3;

	private AdState() {
	}
}
