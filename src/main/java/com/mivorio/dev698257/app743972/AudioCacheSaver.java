package com.mivorio.dev698257.app743972;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes the AudioCacheMap it is given to the named app file on its worker thread, and answers
 * AudioCacheService with SAVED, CANCELLED (the service was destroyed during the write) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev698257.app743972.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev698257.app743972.extra.AUDIO_CACHE";
	private static final String BROADCAST_SAVED = "com.mivorio.dev698257.app743972.AudioCacheSaver.broadcast.SAVED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev698257.app743972.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698257.app743972.AudioCacheSaver.broadcast.ERROR";

	// Set on the main thread by onDestroy, read by the write on the worker thread.
	private final AtomicBoolean cancelled = new AtomicBoolean();

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		if (filename == null || filename.length() == 0 || map == null) {
			broadcast(BROADCAST_ERROR, filename);
			return;
		}
		try {
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			final boolean written;
			try {
				written = map.write(out, cancelled);
			} finally {
				out.close();
			}
			broadcast(written ? BROADCAST_SAVED : BROADCAST_CANCELLED, filename);
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, filename);
		}
	}

	@Override
	public void onDestroy() {
		cancelled.set(true);
		super.onDestroy();
	}

	private void broadcast(String action, String filename) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
}
