/*
 * Runs a caller's action around an interstitial ad, at the point getState picks, then calls
 * AdManager.advance. Subclasses supply the ad calls and invoke advanceWhenReady or
 * advanceWhenDismissed from their ad callbacks. Separately, static fields track audio playback: a
 * receiver, registered at most once, stores the current item when a Paused state arrives while
 * waitingForPause is set.
 */
package com.mivorio.dev698257.app743972;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	private Runnable pendingAction;
	boolean enabled = true;

	protected abstract int getState();
	
	protected abstract boolean canShow();
	
	protected abstract boolean isReady(Activity activity);
	
	protected abstract void load();
	
	protected abstract boolean doShow(Activity activity);
	
	protected void onAdClosed() {
		
	}
	
	/**
	 * Cleared after running, so each action runs at most once whatever number of advance calls
	 * follow.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected final void advanceWhenReady() {
		if (getState() == AdState.RUN_WHEN_READY || getState() == AdState.RUN_WHEN_READY_OR_DISMISSED) {
			runPendingAction();
		}
		AdManager.advance();
	}
	
	protected final void advanceWhenDismissed() {
		if (getState() == AdState.RUN_WHEN_READY_OR_DISMISSED) {
			runPendingAction();
		}
		AdManager.advance();
	}
	
	/**
	 * If doShow fails, the action runs at once so the caller is never left waiting. With
	 * RUN_BEFORE_SHOW it has already run, and the later call finds nothing pending.
	 */
	public final boolean showAd(Activity activity, Runnable action) {
		pendingAction = action;
		
		if (getState() == AdState.RUN_BEFORE_SHOW) {
			runPendingAction();
			AdManager.advance();
		}
		
		boolean shown = doShow(activity);
		if (!shown || (getState() == AdState.RUN_AFTER_SHOW)) {
			runPendingAction();
			AdManager.advance();
		}
		return shown;
	}

	static Context appContext;
	static boolean waitingForPause;
	static boolean audioPlaying;
	static AudioItem currentItem;
	private static AudioServiceReceiver stateReceiver;
	
	/**
	 * The static field makes repeat calls no-ops. Unregistering must use a context that registered
	 * the receiver.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}
	
	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				// Thrown when the receiver is not registered with this context; the field is
				// cleared regardless.
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			stateReceiver = null;
		}
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (!"com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED".equals(action)) {
					return;
				}
				final String state = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.STATE");
				// A missing or unknown state extra makes valueOf throw.
				switch(AudioService.PlaybackState.valueOf(state)) {
					case Paused: {
						// Only the first Paused broadcast after waitingForPause is set captures
						// the item.
						if (waitingForPause) {
							currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev698257.app743972.extra.CURRENT_ITEM");
							waitingForPause = false;
						}
						break;
					} 
					default:
						break;
				}
			}
		}
	}
}
