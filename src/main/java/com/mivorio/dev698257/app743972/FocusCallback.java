package com.mivorio.dev698257.app743972;

/** Told of audio focus changes by AudioFocusHelper. */
public interface FocusCallback {

	void onFocusGain();

	/** canDuck: the loss is transient and playing on at a lower volume is allowed. */
	void onFocusLoss(boolean canDuck);
}
