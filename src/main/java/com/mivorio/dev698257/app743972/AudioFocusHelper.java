/*
 * Requests music-stream audio focus with itself as the listener and turns the system's
 * focus-change codes into FocusCallback calls. When the callback is null, every change is ignored.
 */
package com.mivorio.dev698257.app743972;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	AudioManager audioManager;
	FocusCallback focusCallback;

	public AudioFocusHelper(Context context, FocusCallback callback) {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		focusCallback = callback;
	}

	public final boolean requestFocus(int durationHint) {
		final int result = audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, durationHint);
		// Any result code other than AUDIOFOCUS_REQUEST_GRANTED returns false.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
	}

	@Override
	public final void onAudioFocusChange(int focusChange) {
		if (focusCallback != null) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				focusCallback.onFocusGain();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				focusCallback.onFocusLoss(false);
				break;
			// Only the can-duck loss passes true. Permanent and plain transient losses both pass
			// false, and codes not listed here, such as other gain variants, make no call at all.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				focusCallback.onFocusLoss(true);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				focusCallback.onFocusLoss(false);
				break;
			}
		}

	}

}
