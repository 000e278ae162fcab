package com.mivorio.dev698257.app743972;

/**
 * The app's audio cache settings. Caching is off: the screens never bind AudioCacheService, so
 * tracks are streamed or played from the assets and nothing is kept or fetched ahead.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** Whether downloaded tracks are kept in the cache. */
	public static boolean isCachingEnabled() {
		return false;
	}

	/** Whether queued tracks are downloaded without being asked. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
