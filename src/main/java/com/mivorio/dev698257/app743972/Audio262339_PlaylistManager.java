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
 * Runs each LOAD, EXPAND and SAVE intent one at a time on a worker thread. Progress is saved to
 * shared preferences through setStatus so other components can read it with getStatus, and results
 * go out as broadcasts.
 */
public class Audio262339_PlaylistManager extends IntentService
{
    /**
     * Create a new instance of the PlaylistManager class
     */
    public Audio262339_PlaylistManager()
    {
        // This name is used for the worker thread.
        super("Audio262339_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * The flags checked here are volatile because the worker thread writes them and this runs on
     * the main thread.
     */
    @Override
    public void onDestroy()
    {
        // Signal the playlist store and playlist builder they
        // must stop whatever they're doing.
        //
        // However if the store is saving the playlist we allow
        // it to complete.
        //
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
        {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        // The builder is only cancelled while it is running or waiting. A builder that has
        // finished is left as it is.
        if (builder != null && (builder.isRunning() || builder.isPending()))
        {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so the store and builder fields are replaced here while
     * onStartCommand and onDestroy may read them.
     */
    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                // Load the requested playlist file into memory

                String filename = intent.getStringExtra (EXTRA_FILENAME);
                // Defaults to one day when the extra is missing. A value of zero or less turns off
                // the staleness check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                // A null or empty filename is reported as ERROR_LOADING without touching any file.
                if (filename != null && !"".equals(filename))
                {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading, so a playlist returned by a cancelled
                    // load is dropped and not made current.
                    if (cancelled ||
                            (store != null && store.isCancelled()) ||
                            (builder != null && builder.isCancelled()))
                    {
                        // The load has been cancelled - abort!
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null)
                    {
                        // The playlist file was successfully loaded into memory.
                        // Broadcast the news
                        if (loadedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before sending, so receivers can read it
                            // with getCurrentPlaylist. Status stays FRESH, as loadPlaylist set it.
                            Audio262339_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Broadcast the fact we couldn't load the playlist.

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion reads the shared current playlist. If nothing has been loaded or set
                // yet, the final else branch reports ERROR_EXPANDING.
                Playlist existingPlaylist = currentPlaylist;

                Playlist expandedPlaylist = null;

                if (existingPlaylist != null)
                {
                    String playlistID = existingPlaylist.id;
                    // All four IDs must name string-array resources. The default 0 is not a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it,
                    // which ends in ERROR_EXPANDING.
                    int fileResID = intent.getIntExtra (EXTRA_FILES_RES_ID, 0);
                    int titleResID = intent.getIntExtra (EXTRA_TITLES_RES_ID, 0);
                    int descResID = intent.getIntExtra (EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int catResID = intent.getIntExtra (EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still gives true here, so savePlaylist then reports
                    // ERROR_SAVING. Saving is skipped only for an empty name or a false flag.
                    boolean save = (!"".equals(saveFilename)) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    }
                    else if (existingPlaylist != null)
                    {
                        Resources rsc = getResources();
                        if (rsc != null)
                        {
                            // Got resources - create a playlist builder
                            builder = new Playlist.Builder(existingPlaylist.id, existingPlaylist.name);

                            if (builder != null)
                            {
                                // Copy the resources into arrays
                                try
                                {
                                    String[] resFiles = rsc.getStringArray (fileResID);
                                    String[] resTitles = rsc.getStringArray (titleResID);
                                    String[] resDescriptions = rsc.getStringArray (descResID);
                                    String[] resTypes = rsc.getStringArray (catResID);

                                    // Playlist details are carried over from the existing playlist.
                                    // Only the tracks come from the resource arrays.
                                    builder.description = existingPlaylist.description;
                                    builder.category = existingPlaylist.category;
                                    builder.author = existingPlaylist.author;
                                    builder.artwork = existingPlaylist.artwork;
                                    expandedPlaylist = builder.addTracks(resFiles, resTitles, resDescriptions, resTypes)
                                            .build();
                                }
                                catch (Resources.NotFoundException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // This is checked before the result, so a cancelled builder blocks the
                    // broadcast and the save even if build() returned a playlist.
                    if (builder != null && builder.isCancelled())
                    {
                        // Expansion was cancelled. Don't save the playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Expansion succeeded. Broadcast the news.

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers see the new tracks.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist if that was requested

                        if (save)
                        {
                            // Saving happens after EXPANDED is broadcast. The status then moves on
                            // to SAVING and SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else
                    {
                        // Expansion failed. Broadcast an error message.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                }
                else
                {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Save the current playlist

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or filename ends in ERROR_SAVING and an error broadcast.
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist (currentPlaylist, saveFilename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker
     * thread is busy with an earlier intent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // A cancel command was received. We signal both the
                // playlist store and the playlist builder to stop
                // whatever operation they're performing.
                //
                cancelled = true;
                if (store != null)
                {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (builder != null)
                {
                    builder.cancel();
                }
                // Stops the service even if intents are still queued. onDestroy then runs and
                // signals the store and builder again.
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing. The
        // cancelled flag is never cleared on this instance.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Load a playlist from the given file.
     * @param filename  the filename of the playlist
     * @param maxAgeMillis  the maximum age of the file before it becomes stale
     * @return the loaded playlist, or null if it is stale, missing or couldn't be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new store is made for each load and kept in the field, so a cancel or onDestroy
        // reaches the store that is active now.
        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long timeMillis = System.currentTimeMillis();
                store.load(this, filename);

                // Only use the result if loading wasn't cancelled and didn't fail.
                if (!store.isCancelled() && !store.isFailed())
                {
                    // Compare the playlist's timestamp with the current time to
                    // determine whether this playlist file is still fresh.
                    long playlistAge = timeMillis - store.timestamp;

                    // Example: with the default maximum of 86,400,000 ms, a timestamp 25 hours old
                    // gives an age of 90,000,000, which is STALE. A timestamp in the future gives
                    // a negative age and is also STALE.
                    if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Playlist file is fresh - build a playlist instance from the store.
                        playlist = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (store.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This is caught before IOException because FileNotFoundException is a subclass of
                // it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the playlist instance to the file system
     * @param playlist - the playlist
     * @param filename - the filename of the playlist
     */
    private void savePlaylist (Playlist playlist, String filename)
    {
        // Now validate the passed in playlist and filename and save the playlist file

        if (playlist == null ||
                filename == null ||
                "".equals(filename))
        {
            // Playlist parameters are invalid
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // A new store is kept in the field so onDestroy can see isSaving() and let the save
            // finish.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the current playlist generation status
     * @param newStatus the new status
     */
    private void setStatus (PlaylistStatus newStatus)
    {
        // The field is set first for broadcastError and onDestroy. commit() writes at once so
        // getStatus in other components sees the new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PERSISTENT_DATA_FILENAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString (PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Get the current status
     * @param owner the current context
     * @return the stored status
     */
    static PlaylistStatus getStatus(ContextWrapper owner)
    {
        // Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException
        // if the stored name is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = owner.getSharedPreferences(PERSISTENT_DATA_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS))
        {
            status = PlaylistStatus.valueOf (prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Broadcast an error message
     * @param filename - the filename from which the playlist should have been loaded from or saved to
     * @param playlistID - the ID of the playlist concerned
     */
    private void broadcastError (String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get whatever status is set at the moment of sending.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Get the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Set the current playlist
     * @param playlist - the current playlist
     */
    static void setCurrentPlaylist (Playlist playlist)
    {
        // This is static, so the playlist outlives the service instance and is shared with any
        // caller.
        currentPlaylist = playlist;
    }

    /**
     * Is the playlist manager loading or expanding a playlist
     * @return true if it's busy
     */
    static boolean isLoadingOrExpanding(ContextWrapper owner)
    {
        final PlaylistStatus status = getStatus(owner);
        // Reads the saved status, so this works from any context without a reference to the
        // service.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist manager expanding
     * @return true if it's busy
     */
    static boolean isExpanding(ContextWrapper owner)
    {
        return (getStatus(owner) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is the playlist manager saving or expanding a playlist
     * @return true if it's busy
     */
    static boolean isSavingOrExpanding(ContextWrapper owner)
    {
        final PlaylistStatus status = getStatus(owner);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // Playlist manager broadcast action names
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.ERROR";

    // intent Action codes
    private final static String ACTION_LOAD = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.action.CANCEL";

    // intent extras
    public static final String EXTRA_STATUS = "com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final long MILLISECS_PER_DAY = DateUtils.DAY_IN_MILLIS;
    private static final String PERSISTENT_DATA_FILENAME = "com.mivorio.dev698257.app743972.Audio262339.PlaylistManager";
    public static final String PREFERENCE_STATUS = "STATUS";

    /**
     * These are volatile because they are written on the worker thread and read on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.Builder builder;
    private volatile boolean cancelled;

    private static Playlist currentPlaylist;     // The current playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
