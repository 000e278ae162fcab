package com.mivorio.dev698257.app743972;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reads the named app file into an AudioCacheMap on its worker thread, and answers
 * AudioCacheService with LOADED (carrying the map), CANCELLED (the service was destroyed during
 * the read) or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_FILENAME = "com.mivorio.dev698257.app743972.extra.FILENAME";
	private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev698257.app743972.extra.AUDIO_CACHE";
	private static final String BROADCAST_LOADED = "com.mivorio.dev698257.app743972.AudioCacheLoader.broadcast.LOADED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev698257.app743972.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698257.app743972.AudioCacheLoader.broadcast.ERROR";

	// Set on the main thread by onDestroy, read by the read on the worker thread.
	private final AtomicBoolean cancelled = new AtomicBoolean();

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		if (filename == null || filename.length() == 0) {
			broadcast(BROADCAST_ERROR, filename, null);
			return;
		}
		final File file = getFileStreamPath(filename);
		try {
			AudioCacheMap map;
			if (!file.exists()) {
				// A cache file that was never saved holds an empty cache.
				map = new AudioCacheMap();
			} else {
				final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					map = AudioCacheMap.read(in, cancelled);
				} finally {
					in.close();
				}
			}
			if (map == null) {
				broadcast(BROADCAST_CANCELLED, filename, null);
			} else {
				broadcast(BROADCAST_LOADED, filename, map);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast(BROADCAST_ERROR, filename, null);
		}
	}

	@Override
	public void onDestroy() {
		cancelled.set(true);
		super.onDestroy();
	}

	private void broadcast(String action, String filename, AudioCacheMap map) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		if (map != null) {
			intent.putExtra(EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(intent);
	}
}
