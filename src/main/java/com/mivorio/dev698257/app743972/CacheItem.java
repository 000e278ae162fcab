package com.mivorio.dev698257.app743972;

/**
 * One entry of the download cache. Items are never changed: AudioCacheMap stores a new item for
 * each change, so an item read by a screen's background task stays as it was read.
 */
public final class CacheItem {

	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem(CacheState.NONE, false, 0, "");

	public final CacheState state;
	/** True once the file at value has been downloaded completely. */
	public final boolean cached;
	/** The playback position kept for the track (putInt). */
	public final int position;
	/** The local path that the track is downloaded to (putString). */
	public final String value;

	CacheItem(CacheState state, boolean cached, int position, String value) {
		this.state = state;
		this.cached = cached;
		this.position = position;
		this.value = value;
	}

	/** The item of a key the cache does not hold: NONE, not cached, no path. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
