/*
 * Runs as an Android service that holds an in-memory map of audio cache items and hands the slow
 * work to three other services. FileDownloader fetches files, AudioCacheSaver writes the map to a
 * named file and AudioCacheLoader reads one back. Their replies come back as broadcasts to three
 * receivers registered in onCreate, which update item states and send this service's own
 * broadcasts. The fields loadedFilename, savingFilename, loadingFilename and pendingFilename
 * sequence a cache switch: save the current file, then load the pending one when the save ends.
 * onDestroy unregisters the receivers, saves the loaded file and clears the map.
 */
package com.mivorio.dev698257.app743972;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Manages download of audio files in background and keeps track of progress.
 */
public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Sent to FileDownloader as the accept header of every download request built in download.
	 */
	public static final String ACCEPT_HEADER = "audio/*";
	/**
	 * Used by onStartCommand when a save or load intent has no filename extra or an empty one.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.mivorio.dev698257.app743972_cache.dat";
	
	/**
	 * Actions dispatched by onStartCommand; the DOWNLOAD and DELETE requests take the item key in
	 * EXTRA_FROM_URI.
	 */
	private static final String ACTION_START = "com.mivorio.dev698257.app743972.AudioCache.action.START";
	private static final String ACTION_DOWNLOAD = "com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.mivorio.dev698257.app743972.AudioCache.action.DELETE";
	
	/**
	 * Accepted by onStartCommand, but that branch does nothing.
	 */
	private static final String ACTION_SET_ITEM = "com.mivorio.dev698257.app743972.AudioCache.action.SET_ITEM";
	/**
	 * Broadcasts sent by this service, all with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev698257.app743972.AudioCache.broadcast.DOWNLOADED";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev698257.app743972.AudioCache.broadcast.DOWNLOADING";
	private static final String BROADCAST_DELETED = "com.mivorio.dev698257.app743972.AudioCache.broadcast.DELETED";
	private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev698257.app743972.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev698257.app743972.AudioCache.broadcast.CANCELLED";
	private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev698257.app743972.AudioCache.broadcast.STATUS_CHANGE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev698257.app743972.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev698257.app743972.extra.TO_PATH";
	private static final String EXTRA_STATUS = "com.mivorio.dev698257.app743972.extra.STATUS";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698257.app743972.AudioCache.broadcast.ERROR";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev698257.app743972.extra.ERROR_MESSAGE";
	private static final String EXTRA_FILE = "com.mivorio.dev698257.app743972.extra.FILE";
	
	private static final String ACTION_SAVE_CACHE = "com.mivorio.dev698257.app743972.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.mivorio.dev698257.app743972.AudioCache.action.LOAD_CACHE";
	private static final String BROADCAST_SAVED = "com.mivorio.dev698257.app743972.AudioCache.broadcast.SAVED";
	private static final String BROADCAST_LOADED = "com.mivorio.dev698257.app743972.AudioCache.broadcast.LOADED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev698257.app743972.extra.FILENAME";
	
	private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev698257.app743972.extra.AUDIO_CACHE";	
	
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev698257.app743972.extra.AUTOPLAY";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev698257.app743972.extra.ACCEPT_HEADER";	
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev698257.app743972.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev698257.app743972.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * Only the CANCEL action is sent, from cancelDownload; the other four make up the filter of
	 * downloaderReceiver.
	 */
	private static final String DOWNLOADER_ACTION_CANCEL = "com.mivorio.dev698257.app743972.FileDownloader.action.CANCEL";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.DOWNLOADED";
	private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.CANCELLED";
	private static final String DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.ERROR";
	
	/**
	 * Replies from AudioCacheSaver, matched against savingFilename by AudioCacheSaverReceiver.
	 */
	private static final String SAVER_BROADCAST_SAVED = "com.mivorio.dev698257.app743972.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.mivorio.dev698257.app743972.AudioCacheSaver.broadcast.CANCELLED";
	private static final String SAVER_BROADCAST_ERROR = "com.mivorio.dev698257.app743972.AudioCacheSaver.broadcast.ERROR";
	
	/**
	 * Replies from AudioCacheLoader, matched against loadingFilename by AudioCacheLoaderReceiver.
	 */
	private static final String LOADER_BROADCAST_LOADED = "com.mivorio.dev698257.app743972.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = "com.mivorio.dev698257.app743972.AudioCacheLoader.broadcast.CANCELLED";
	private static final String LOADER_BROADCAST_ERROR = "com.mivorio.dev698257.app743972.AudioCacheLoader.broadcast.ERROR";
	
	/**
	 * Stays empty until the loader reports a file loaded; onDestroy saves to this name and
	 * switchCache compares against it.
	 */
	private String loadedFilename = "";
	// Cache file to load once the current one has been saved
	private String pendingFilename = "";
	/**
	 * A single external listener: addListener replaces it rather than adding to a list.
	 */
	private CacheStore.Listener listener;
    /**
     * Replaced whole by the map the loader sends and set to null in onDestroy, which is why every
     * delegating method checks for null.
     */
    private CacheStore cacheMap = new AudioCacheMap();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * savingFilename is set by saveCache before the saver starts and cleared on any reply; replies
	 * naming another file are ignored.
	 */
	private String savingFilename;
	private boolean saving;
	/**
	 * loadingFilename plays the same role for loads, set in loadCache and cleared by the loader
	 * receiver.
	 */
	private String loadingFilename;
	private boolean loading;
	
	private final Handler handler = new Handler();
	
	/**
	 * Handles the three outcomes of a save in the same way: it sends its own broadcast, clears the
	 * saving state and then starts any pending load, which completes a switch begun by
	 * switchCache.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
	    	if (SAVER_BROADCAST_SAVED.equals(action)) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		// A null filename, or a reply arriving after savingFilename was reset, fails this
	    		// test and is dropped.
	    		if (filename != null && filename.equals(savingFilename)) {
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_SAVED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(broadcast);
	    			saving = false;
	    			savingFilename = "";
	    			// loadCache already clears pendingFilename when it starts that file; clearing
	    			// it here as well also covers a load it skipped because that file was already
	    			// loading.
	    			if (pendingFilename != null && pendingFilename.length() > 0) {
	    				loadCache(pendingFilename);
	    				pendingFilename = "";
	    			}

	    		}
	    	} else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		if (filename != null && filename.equals(savingFilename)) {
		    		broadcastCancelled(filename);
		    		saving = false;
	    			savingFilename = "";
		    		if (pendingFilename != null && pendingFilename.length() > 0) {
		    			loadCache(pendingFilename);
		    			pendingFilename = "";
		    		}
	    		}
	    	} else if (SAVER_BROADCAST_ERROR.equals(action)) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		if (filename != null && filename.equals(savingFilename)) {
		    		broadcastError();
		    		saving = false;
	    			savingFilename = "";
		    		if (pendingFilename != null && pendingFilename.length() > 0) {
		    			loadCache(pendingFilename);
		    			pendingFilename = "";
		    		}

	    		}
	    	}
	    }	
	}
	
	/**
	 * Installs a freshly loaded map when the loader's reply names the file being loaded, and ends
	 * the load on cancel or error.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	String action = intent.getAction();
		
	    	if (LOADER_BROADCAST_LOADED.equals(action)) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		if (filename != null && filename.equals(loadingFilename)) {
					loadedFilename = filename;
					// The new map replaces the old one, so the relay listener attached to the old
					// map in onCreate must be attached again below.
					cacheMap = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					
	    			// Clears a pending switch to this same file so that a later save reply does
	    			// not load it again.
	    			if (filename.equals(pendingFilename)) {
	    				pendingFilename = "";
	    			}
					
	    			// Relays every item change both as a STATUS_CHANGE broadcast and to the
	    			// external listener, as the listener set in onCreate does.
	    			cacheMap.addListener(new CacheStore.Listener() {
						@Override
						public void onItemChanged(String key, CacheItem.CacheState state) {
							broadcastStatusChange(key, state);
							
							if (listener != null) {
								listener.onItemChanged(key, state);
							}
						}							
					});
	    				
	    			Intent broadcast = new Intent();
	    			broadcast.setAction(BROADCAST_LOADED);
	    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    			broadcast.putExtra(EXTRA_FILENAME, filename);
	    			sendBroadcast(broadcast);
	    			loading = false;
	    			loadingFilename = "";
	    		}
	    	} else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		if (filename != null && filename.equals(loadingFilename)) {
	    			broadcastCancelled(filename);
	    			loading = false;
	    			loadingFilename = "";
		    	} 
	    	} else if (LOADER_BROADCAST_ERROR.equals(action)) {
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		
	    		if (filename != null && filename.equals(loadingFilename)) {
		    		broadcastError();
	    			loading = false;
	    			loadingFilename = "";
	    		}
	    	}
	    }	
	}
	
	/**
	 * Turns FileDownloader replies into item states and this service's broadcasts; keys that are
	 * empty or not in the map are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				final String key = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0
						&& cacheMap.contains(key)) {
					final String toPath = intent
							.getStringExtra(EXTRA_TO_PATH);
					cacheMap.putType(key,
							CacheItem.CacheState.DOWNLOADING);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_DOWNLOADING);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, key);
					broadcast.putExtra(EXTRA_TO_PATH, toPath);
					sendBroadcast(broadcast);

				}
			}
			// A plain if, not else-if, but the actions differ, so only one of the two DOWNLOAD
			// branches can run.
			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				final String key = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0
						&& cacheMap.contains(key)) {
					final String toPath = intent
							.getStringExtra(EXTRA_TO_PATH);
					// The flag set true here is set back to false by deleteItem once the file is
					// gone.
					cacheMap.putBoolean(key, true);
					cacheMap.putType(key,
							CacheItem.CacheState.DOWNLOADED);
					// Echoes the autoplay flag that download put on the request, so receivers of
					// DOWNLOADED can start playback.
					boolean autoplay = intent.getBooleanExtra(
							EXTRA_AUTOPLAY, false);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_DOWNLOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, key);
					broadcast.putExtra(EXTRA_TO_PATH, toPath);
					broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast);

				}
			} else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				final String key = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0
						&& cacheMap.contains(key)) {
					// Cancel and error only change the item state; the error branch also sends its
					// own broadcast.
					cacheMap.putType(key, CacheItem.CacheState.CANCELLED);
				}
			} else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				final String key = intent
						.getStringExtra(EXTRA_FROM_URI);

				if (key != null && key.length() > 0
						&& cacheMap.contains(key)) {
					cacheMap.putType(key, CacheItem.CacheState.ERROR);

					final String errorMessage = intent
							.getStringExtra(EXTRA_ERROR_MESSAGE);
					// With a message, the error broadcast names the key; without one,
					// broadcastError sends a generic error with an empty file.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_ERROR);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
						broadcast.putExtra(EXTRA_FILE, key);
						sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
			}
		}
	}
	
	/**
	 * cacheMap normally holds the map from its field initialiser; it is replaced only when null or
	 * the EMPTY sentinel.
	 */
	@Override
	public void onCreate() {
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap();
		}
		
		cacheMap.addListener(new CacheStore.Listener() {
			@Override
			public void onItemChanged(String key, CacheItem.CacheState state) {
				broadcastStatusChange(key, state);
				
				if (listener != null) {
					listener.onItemChanged(key, state);
				}
			}							
		});
		
		// Each receiver is created and registered only if absent, so the three filters are
		// registered once per service instance.
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	if (downloaderReceiver != null) {
	    		registerAppReceiver(downloaderReceiver, filter);
	    	}
	    }
	    
	    if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    	saverReceiver = new AudioCacheSaverReceiver();
	    	if (saverReceiver != null) {
	    		registerAppReceiver(saverReceiver, filter);
	    		
	    		// A new service starts with no save or load in progress.
	    		saving = false;
	    		savingFilename = "";
	    	}
	    }
	    
	    if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	    
	    	loaderReceiver = new AudioCacheLoaderReceiver();
	    	if (loaderReceiver != null) {
	    		registerAppReceiver(loaderReceiver, filter);
	    		
	    		loading = false;
	    		loadingFilename = "";
	    	}
	    }
	}
	
	/**
	 * On API 33 and later, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from these
	 * receivers; older versions use the overload without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // Gives bound clients a ServiceBinder holding this instance, so they can call download,
        // deleteItem and the CacheStore methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }
       
    @Override
	public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }
	
	/**
	 * The receivers are unregistered before the final save, so the saver's reply to it is not
	 * handled by this instance.
	 */
	@Override
	public void onDestroy() {
	    if (downloaderReceiver != null) {
	    	unregisterReceiver(downloaderReceiver);
	    	downloaderReceiver = null;
	    }
	    
	    if (saverReceiver != null) {
	    	unregisterReceiver(saverReceiver);
	    	saverReceiver = null;
	    	
	    	saving = false;
	    	savingFilename = "";
	    }
	    
	    if (loaderReceiver != null) {
	    	unregisterReceiver(loaderReceiver);
	    	loaderReceiver = null;
	    	
	    	loading = false;
	    	loadingFilename = "";
	    }
		
	    // Must run before cacheMap is nulled, because saveCache passes the map itself to the
	    // saver; it is skipped while loadedFilename is empty.
	    saveCache(loadedFilename);
	    
	    if (cacheMap != null) {
			cacheMap.addListener(null);
		}
	    
	    // From here on the delegating methods return their defaults and downloads, deletes and
	    // loads are refused.
	    cacheMap = null;
	}
	
	final void broadcastStatusChange(String key, CacheItem.CacheState state) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_STATUS_CHANGE);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The state travels as its enum name, so it must not be null.
		broadcast.putExtra(EXTRA_STATUS, state.name());
		broadcast.putExtra(EXTRA_FILE, key);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Carries an empty file key and no message, so receivers cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}
	
	/**
	 * Does nothing without a name or a map, or when the same name is already being saved. Example:
	 * with "a" loaded, switchCache("b") sets savingFilename to "a"; the SAVED reply for "a" then
	 * calls loadCache("b").
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {

			if (!filename.equals(savingFilename)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				// The map travels whole as a parcelable extra, which is why it is cast to
				// AudioCacheMap.
				saveIntent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cacheMap);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				saving = true;
				savingFilename = filename;
				startService(saveIntent);
			}
		}
	}
	
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
		
	/**
	 * Starts the work for each action but waits for none of it; results arrive later through the
	 * receivers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// Nothing to do, starting the service is enough
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Load below applies the same fallback to the default file.
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			// Not handled
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String key = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(key, overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE)) {
			final String key = intent.getStringExtra(EXTRA_FROM_URI);
			deleteItem(key);
		}

		// If the process is killed, the system does not recreate the service until it is started
		// again.
		return START_NOT_STICKY;
	}
	
	/**
	 * Returns true when the file is already cached and exists (state READY, ALREADY_IN_CACHE
	 * broadcast) or when a download request was sent. It returns false if the map is null, the key
	 * is empty or external storage is not writable. Overwrite skips the cache check.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay) {
		boolean downloading = false;
		if (cacheMap != null && key != null && key.length() > 0) {
			if (!overwrite && cacheMap.isCached(key)) {	// File already in cache
				final String toPath = cacheMap.getValue(key);
				// A cached entry whose file has gone from disk falls through and is downloaded
				// again.
				if (new File(toPath).exists()) {
					cacheMap.putType(key, CacheItem.CacheState.READY);
					
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FROM_URI, key);
					broadcast.putExtra(EXTRA_TO_PATH, toPath);
					broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(broadcast);
					return true;
				}
			}
			
        	if (ExternalStorage.isWritable()) {
				// The item is QUEUED here; the downloader's replies later move it to DOWNLOADING,
				// DOWNLOADED, CANCELLED or ERROR.
				cacheMap.putType(key, CacheItem.CacheState.QUEUED);
				File dir = new File(cacheMap.getCacheFolder());
				// The result of mkdirs is ignored; an existing folder is fine.
				dir.mkdirs();
				String url = cacheMap.getUrl(key);
				cacheMap.putString(key, url);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, key);
				downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getValue(key));
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, ACCEPT_HEADER);
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				downloadIntent.putExtra(EXTRA_OVERWRITE, overwrite);
				// Passed as a list of MIME types the downloader should refuse; only text/html is
				// listed.
				final ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
				startService(downloadIntent);
				downloading = true;
        	}
		}
		return downloading;
	}
	
	/**
	 * Returns true once a cached item qualifies, before the file is deleted; the real outcome is
	 * reported by a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem(final String key) {
		boolean deleted = false;
		if (cacheMap != null && key != null && key.length() > 0 && ExternalStorage.isWritable() && cacheMap.isCached(key)) {
			deleted = true;
			final String path = cacheMap.getValue(key);
			if (path != null && path.length() > 0) {
			    final File file = new File(path);
			    if (file.exists()) {
			    	// The callback decides the outcome: on success it marks the item uncached and
			    	// READY, on failure it broadcasts a formatted error naming the path.
			    	new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

						@Override
						public final void onResult(boolean success) {
			    	        if (success) {
			    	        	// The service may have been destroyed, and its map cleared, meanwhile.
			    	        	if (cacheMap != null) {
			    	        		cacheMap.putBoolean(key, false);
			    	        		cacheMap.putType(key, CacheItem.CacheState.READY);
			    	        	}
			    	        	Intent intent = new Intent();
			    	        	intent.setAction(BROADCAST_DELETED);
			        	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        	        intent.putExtra(EXTRA_FROM_URI, key);
			        	        intent.putExtra(EXTRA_TO_PATH, path);
			        	        sendBroadcast(intent);
			    	        } else {
			        	        Intent intent = new Intent();
			        	        intent.setAction(BROADCAST_ERROR);
			        	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			        	        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_delete_file, path));
			        	        intent.putExtra(EXTRA_FILE, key);
			        	        sendBroadcast(intent);
			    	        }								
						}			    		
			    	}).execute(path);
			    } else {
		        	// With the file already gone, the entry is reset at once and no broadcast is
		        	// sent.
		        	cacheMap.putBoolean(key, false);
		        	cacheMap.putType(key, CacheItem.CacheState.READY);
		        }
			}
		}
		return deleted;
	}
	
	/**
	 * Only a DOWNLOADING item gets a cancel request; the CANCELLED state is set later, when the
	 * downloader's reply reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cacheMap.getType(key);
			if (state == CacheItem.CacheState.QUEUED) {
				// Queued downloads are left alone
			} else if (state == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, key);
				startService(cancelIntent);
			}
		}
	}	
	
	/**
	 * These CacheStore reads pass through to the current map and return false, NONE or an empty
	 * string once onDestroy has cleared it.
	 */
	@Override
	public final boolean contains(String key) {
		return (cacheMap != null) ? cacheMap.contains(key) : false;
	}
	
	@Override
	public final boolean isCached(String key) {
		return (cacheMap != null) ? cacheMap.isCached(key) : false;
	}
	
	@Override
	public final CacheItem.CacheState getType(String key) {
		return (cacheMap != null) ? cacheMap.getType(key) : CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getValue(String key) {
		return (cacheMap != null) ? cacheMap.getValue(key) : "";
	}
	
	/**
	 * Does not touch the map's own listener, which keeps relaying to whatever this field holds.
	 */
	@Override
	public final void addListener(CacheStore.Listener listener) {
		this.listener = listener;
	}
	
	@Override
	public final String getPath(String key) {
		return (cacheMap != null) ? cacheMap.getPath(key) : "";
	}
	
	@Override
	public final String getUrl(String key) {
		return (cacheMap != null) ? cacheMap.getUrl(key) : "";
	}
	
	@Override
	public final String getCacheFolder() {
		return (cacheMap != null) ? cacheMap.getCacheFolder() : "";
	}
	
	@Override
	public final boolean remove(String key) {
		return (cacheMap != null) ? cacheMap.remove(key) : false;
	}
	
	/**
	 * Refused after onDestroy because it needs a map; a second request for the file already
	 * loading is ignored. The result lands in AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0 && cacheMap != null) {
			
			if (!filename.equals(loadingFilename)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				loading = true;
				loadingFilename = filename;
				startService(loadIntent);
				if (filename.equals(pendingFilename)) {
	    			pendingFilename = "";
	    		}
			}
		}
	}
	
	/**
	 * Each write is dropped without error when no map is present.
	 */
	@Override
	public final void putInt(String key, int value) {
		if (cacheMap != null) {
			cacheMap.putInt(key, value);
		}
	}
	
	@Override
	public final void putIntWithType(String key, int value, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.putIntWithType(key, value, state);
		}
	}
	
	@Override
	public final void putType(String key, CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.putType(key, state);
		}
	}
	
	@Override
	public final void putString(String key, String value) {
		if (cacheMap != null) {
			cacheMap.putString(key, value);
		}
	}
	
	@Override
	public final void putBoolean(String key, boolean value) {
		if (cacheMap != null) {
			cacheMap.putBoolean(key, value);
		}
	}
	
	@Override
	public final CacheItem getItem(String key) {
		// Gives CacheItem.empty() instead of null when no map is present.
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}
	
	/**
	 * Switches to another cache file, saving the current one first if one is loaded.
	 */
	public final void switchCache(String filename) {
		// With nothing loaded, it loads at once; with another file loaded, it saves that file and
		// leaves the new name pending for the saver receiver. Asking for the loaded file cancels a
		// pending switch. Example: loaded "a", switchCache("b"), then switchCache("a") before the
		// save ends: pending becomes empty and "a" stays loaded.
		if (filename.length() > 0) {
			if (loadedFilename == null || loadedFilename.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFilename)) {
				// If loadedFilename is already being saved, saveCache does nothing and the pending
				// name waits for that save's reply.
				pendingFilename = filename;
				saveCache(loadedFilename);
			} else {
				pendingFilename = "";
			}
		}
	}
}
