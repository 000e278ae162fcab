/*
 * An IntentService that loads, expands, saves and cancels a playlist on its worker thread,
 * reporting progress by writing a PlaylistStatus into private shared preferences and by sending
 * broadcasts. Load reads a stored playlist through Playlist.PlaylistStore, checks its age and
 * publishes it in the static loadedPlaylist. Expand rebuilds that playlist with tracks from four
 * string-array resources through Playlist.Builder and can then save it, while save writes
 * loadedPlaylist to a file. Cancel is taken in onStartCommand on the main thread, which sets flags
 * and cancels the active store or builder so the worker sees it between steps. Other components
 * read the shared playlist and query progress through the static helpers.
 */
package com.mivorio.dev698257.app743972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262355_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent to receivers; every one carries the default category, and the extras
     * differ per action as the broadcast methods below show.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys. The four resource-ID extras and EXTRA_SAVE_AFTER_EXPANDING are read only
     * for the expand action.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is the maximum playlist age used when a load intent
     * has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    private static final String PREFERENCES_FILE = "com.mivorio.dev698257.app743972.Audio262355.PlaylistManager";

    /**
     * Key under which the status enum name is stored in PREFERENCES_FILE.
     */
    private static final String STATUS = "STATUS";

    // Playlist shared between the activities and this service.
    private static Playlist loadedPlaylist;

    /**
     * Instance copy of the last status written; volatile because onStartCommand and onDestroy run
     * on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, and read from the main thread so a cancel can reach
     * whichever store is active.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.Builder playlistExpander;

    public Audio262355_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio262355_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static, so the playlist outlives a destroyed service instance for as long as the process
     * lives.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        // Goes through preferences rather than the status field, so it answers even when no
        // service instance exists, and reports a status left over from an earlier run.
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;

        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(STATUS)) {
            // Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus
            // constant name makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Runs on the worker thread, one queued intent at a time in the order they were started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any work so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
                // A null filename leads to an error broadcast without EXTRA_FILENAME, while an
                // empty one sends the empty string.
                if (!"".equals(filename) && (filename != null)) {
                    Playlist thePlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel flags overrides the load result, replacing the FRESH
                    // or STALE status set by loadPlaylist with CANCELLED_LOADING.
                    if (!cancelled && ((playlistStore == null) || !playlistStore.isCancelled())
                            && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        // On success no new status is written, so it stays FRESH; a null playlist
                        // is reported with STALE, NOT_FOUND or ERROR_LOADING.
                        if (thePlaylist != null) {
                            broadcastPlaylistLoaded(filename, thePlaylist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the shared playlist once so every later step works on the same object.
                Playlist originalPlaylist = loadedPlaylist;
                Playlist thePlaylist = null;
                if (originalPlaylist != null) {
                    String playlistId = originalPlaylist.id;
                    // Each of the four resource IDs defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for 0, which ends in ERROR_EXPANDING. Callers
                    // must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; if the save flag is set, savePlaylist
                    // then rejects the null name and ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before building starts ends here with
                    // CANCELLED_EXPANDING and no further status change.
                    if (!cancelled) {
                        Resources resources = getResources();
                        if ((originalPlaylist != null) && (resources != null)) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // Stored in the field before any work so a cancel from onStartCommand
                            // or onDestroy can reach this builder.
                            playlistExpander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                try {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                    // Carries the date and asset-location fields over from the
                                    // original; the tracks come only from the resource arrays.
                                    playlistExpander.publishDate = originalPlaylist.publishDate;
                                    playlistExpander.assetsBaseUri = originalPlaylist.assetsBaseUri;
                                    playlistExpander.assetsFileNamePrefix = originalPlaylist.assetsFileNamePrefix;
                                    playlistExpander.assetsFileNamePostfix = originalPlaylist.assetsFileNamePostfix;
                                    // The four arrays are handed over together, matched by
                                    // position.
                                    thePlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    // Leaves thePlaylist null, which the checks below turn into
                                    // ERROR_EXPANDING.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }

                    // A cancelled builder wins even if a playlist was built.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (thePlaylist != null) {
                        // EXPANDED is broadcast before any save, so receivers then see the status
                        // move on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(thePlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(thePlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded, so the error broadcast carries neither filename nor
                    // playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist or a null or empty filename makes savePlaylist end in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel takes
     * effect while the worker is still busy with an earlier intent. The cancelled flag is never
     * reset for this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    // The store is cancelled by setting its state directly; the builder has a
                    // cancel method.
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which leads to onDestroy; the cancel intent is still passed
                // to super and reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so the write can finish; any other pending or
        // running store is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        // The builder is cancelled in every status, including SAVING.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist thePlaylist = null;

        playlistStore = new Playlist.PlaylistStore();

        if (playlistStore != null) {
            try {
                // Captured before load, so the age is measured from the moment loading starts.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: with a max age of 86,400,000 and a stored timestamp 3,600,000 ms
                    // before now, millisecs is 3,600,000 and the playlist is FRESH. A timestamp in
                    // the future gives a negative age and STALE, and a max age of zero or less
                    // accepts any age.
                    long millisecs = now - playlistStore.timestamp;
                    if ((maxAgeMillis <= 0) || ((millisecs >= 0) && (millisecs <= maxAgeMillis))) {
                        thePlaylist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thePlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The new store replaces any earlier one, so a cancel now targets this save.
            playlistStore = new Playlist.PlaylistStore(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the shared error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for null playlist, null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as this call returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist itself is not put in the intent; it is published in the static field
            // before sending so receivers read it through getLoadedPlaylist.
            loadedPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set during loading, which tells receivers why no playlist came back.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(notLoadedIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces the shared one before the broadcast,
            // and only its ID travels in the intent.
            loadedPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the current status; filename and playlist ID are added only when
        // non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
}
