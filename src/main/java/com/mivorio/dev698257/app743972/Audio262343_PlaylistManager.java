/*
 * Runs playlist load, expand and save requests on a background worker and reports each outcome as
 * a broadcast. One playlist is held in a static field, and each successful load or expansion
 * replaces it. A later expand or save reads that same playlist, so expand and save only have work
 * to do after a playlist has been set. Each status change is written to SharedPreferences, so the
 * static helpers can answer from components that hold no reference to the service. Cancel requests
 * are seen in onStartCommand, which flags the store or builder that a request already running
 * checks.
 */
package com.mivorio.dev698257.app743972;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one queued intent at a time on its worker thread, while onStartCommand and
 * onDestroy run on the main thread; the fields shared between these threads are volatile for that
 * reason.
 */
public class Audio262343_PlaylistManager extends IntentService {

	// Playlist instance shared through the static accessors
	private static Playlist currentPlaylist;

	// These fields are used so that onDestroy() can cancel work in progress
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this code; it is checked after a load and before an expansion so
	 * that their results are dropped.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the store of the latest load or save; loadPlaylist and savePlaylist each replace it
	 * before using it, so cancel requests and onDestroy reach the current one.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	/**
	 * Holds the builder of the latest expansion and is assigned before resources are read, so a
	 * cancel that arrives during addTracks can reach it.
	 */
	private volatile Playlist.Builder playlistExpander;

	// Name of the SharedPreferences file
	private static final String PREFS = "com.mivorio.dev698257.app743972.Audio262343.PlaylistManager";

	// Keys for SharedPreferences
	private static final String KEY_STATUS = "STATUS";

	// These actions should be sent to this IntentService in onHandleIntent()
	public static final String ACTION_LOAD =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.action.CANCEL";

	// These extras can be provided on Intents sent to this IntentService in onHandleIntent()
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME";
	/**
	 * Boolean extra, false by default; an empty filename turns it off, and a missing filename
	 * leads to ERROR_SAVING from savePlaylist after the expansion has been broadcast.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Long extra, one day by default; zero or a negative value turns off the age check in
	 * loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras name string arrays that are read during ACTION_EXPAND and passed
	 * to addTracks in this order: files, titles, descriptions, track types.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// These extras are included with Intents broadcast from this IntentService from onHandleIntent()
	public static final String EXTRA_STATUS =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev698257.app743972.PlaylistManager.extra.PLAYLIST_ID";

	// These actions can be broadcast Intents from this IntentService from onHandleIntent()
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS with whatever status loadPlaylist left, such as STALE or NOT_FOUND,
	 * along with the filename.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS with the failure or cancel status, plus EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID when the caller has one.
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.ERROR";

	public Audio262343_PlaylistManager() {
		// IntentService uses this name for the worker thread it creates.
		super("Audio262343_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel work still in progress (loading is left alone while saving)
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Marks the store as cancelled; loadPlaylist and onHandleIntent both test
			// isCancelled() before they use a load result.
			playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		// Called last, so the cancel flags are set before IntentService stops its worker.
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Detect cancel
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// onStartCommand sees the intent as soon as it arrives, while onHandleIntent would
			// only see it after the running request ends, so cancelling here is what reaches work
			// in progress.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename ends the load with ERROR_LOADING, and the error
				// broadcast then has no EXTRA_FILENAME when the extra was missing.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist unless it is stale
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Don't send results if service has been stopped
					if (!cancelled
							&& (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// Reached only when neither the flag nor the store or builder was
						// cancelled during the load.
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast goes out,
								// so receivers reading getCurrentPlaylist() see the new one.
								setCurrentPlaylist(loadedPlaylist);
								bcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(bcast);
							}
						} else {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcast);
						}
					} else {
						// A load that was cancelled drops its result even if the file loaded, and
						// the current playlist stays as it was.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId;
				// Expansion builds on the playlist set by an earlier load or expansion; with none,
				// it ends at the ERROR_EXPANDING branch with no extras.
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// All four array ids must be supplied. A missing extra gives 0, which is no
					// valid resource, so getStringArray() throws and the expansion ends in
					// ERROR_EXPANDING.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test; with the flag set, savePlaylist then
					// reports ERROR_SAVING.
					if (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources rsrcs = getResources();
							if (rsrcs != null) {
								playlist = null;
								// The builder starts from the loaded playlist's id and name.
								playlistExpander = new Playlist.Builder(loadedPlaylist.id, loadedPlaylist.name);
								if (playlistExpander != null) {
									try {
										String[] fileNames = rsrcs.getStringArray(filesId);
										String[] titles = rsrcs.getStringArray(titlesId);
										String[] descriptions = rsrcs
												.getStringArray(descriptionsId);
										String[] trackTypes = rsrcs.getStringArray(trackTypesId);
										// Only the tracks come from the resource arrays; title,
										// author, subtitle and artwork are copied from the loaded
										// playlist.
										playlistExpander.title = loadedPlaylist.title;
										playlistExpander.author = loadedPlaylist.author;
										playlistExpander.subtitle = loadedPlaylist.subtitle;
										playlistExpander.artwork = loadedPlaylist.artwork;
										// If any of the four arrays is not found, the exception
										// skips this line, playlist stays null, and the request
										// ends in ERROR_EXPANDING.
										playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// A cancelled builder is checked first, so it is reported as cancelled even if
					// build() returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// Expansion succeeded
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(bcast);
						}
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its
							// own broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever getCurrentPlaylist returns; with no playlist set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when it loads within the age limit. On success it sets FRESH, and
	 * otherwise STALE, NOT_FOUND or ERROR_LOADING, also for a store that failed without throwing.
	 * A cancelled load leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long ageLimitMilliseconds) {
		Playlist playlist = null;
		// Stored in the field before load() runs, so a cancel during the load can mark this store.
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// The time is taken before load(), so age is measured from when the request
				// started.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this,
						filename);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.isFailed()) {
						// Example: with startTime 100,000,000 and timestamp 13,600,000, the age is
						// 86,400,000, equal to the one-day default, so the playlist is FRESH; one
						// millisecond older would make it STALE. A timestamp later than startTime
						// gives a negative age, which also counts as STALE.
						long playlistAge = startTime - playlistLoader.timestamp;
						if (ageLimitMilliseconds > 0
								&& (playlistAge < 0 || playlistAge > ageLimitMilliseconds)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = playlistLoader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first to give the NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they can be
	 * called without a running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio262343_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio262343_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio262343_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save store replaces playlistLoader; because status is SAVING, onDestroy leaves
			// it alone.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
				// SAVED is set only when save() returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				Intent bcast = new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(bcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; setStatus only stores enum names, so
	 * valueOf converts them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus
					.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Reads the status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcast);
	}

	/**
	 * The field is updated first, then written with commit(), which writes synchronously, so the
	 * stored status is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus thisStatus) {
		status = thisStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Static, so the playlist is shared by every service instance and any caller in the same
	 * process, and it outlives a destroyed service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
