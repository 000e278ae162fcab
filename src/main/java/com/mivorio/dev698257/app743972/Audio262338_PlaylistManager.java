/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist and checks its age. EXPAND rebuilds the current playlist with tracks from
 * string-array resources and can then save it. SAVE writes the current playlist to a file. The
 * result lives in the static currentPlaylist, and every stage goes through setStatus into both a
 * field and shared preferences, so the static status checks can read it from any context; outcomes
 * go out as broadcasts, and a CANCEL intent is caught in onStartCommand and marks the running
 * store or builder as cancelled.
 */
package com.mivorio.dev698257.app743972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio262338_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared with getPlaylist and setPlaylist and lasts as long as the process
     * does; a playlist loaded by one start is the one that a later EXPAND or SAVE works on.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Holds the last value passed to setStatus; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status;
    private volatile boolean cancelRequested;
    
    public Audio262338_PlaylistManager() {
        super("Audio262338_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference keeps whatever an earlier
        // instance wrote last.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Returns null until a LOAD or EXPAND succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist() {
        return Audio262338_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the store neither failed nor was cancelled and the age check
     * passes. In every other case it returns null with status STALE, NOT_FOUND or ERROR_LOADING; a
     * cancelled load sets no status, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Kept in a field so that onStartCommand and onDestroy can cancel it while it loads.
        this.loader = new Playlist.PlaylistStore();
        Playlist loadedPlaylist = null;
        if (this.loader != null) {
            try {
                // The time is read before loading, so a slow read does not add to the measured
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // a stored playlist older than the given maximum age (when positive) is stale
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // Example: maxAge 86400000 and a playlist saved 25 hours ago give age =
                    // 90000000, so it is STALE. A negative age, from a timestamp in the future,
                    // also counts as stale.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        loadedPlaylist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex2) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    /**
     * Reads the stored status, so it works from any context even when no instance is running. A
     * stored text that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            value = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return value;
    }
    
    static void setPlaylist(final Playlist currentPlaylist) {
        Audio262338_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Only success returns early; a missing
     * argument or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean hasFilename = true;
        if (playlist != null && filename != null) {
            if ("".equals(filename)) {
                hasFilename = false;
            }
            if (hasFilename) {
                this.setStatus(PlaylistStatus.SAVING);
                // A save store also goes into the loader field, but onDestroy leaves it running
                // while the status is SAVING.
                this.loader = new Playlist.PlaylistStore(playlist);
                if (this.loader == null) {
                    return;
                }
                try {
                    this.loader.save(this, filename);
                    // SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
                    // getStatus sees the final state.
                    this.setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                    return;
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so once this returns, getStatus in another component sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so callers must call setStatus before this. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the other two checks, this reads only the stored status, not the live field of a
     * running instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A pending or running load store is marked CANCELLED, but a store is left alone while the
        // status is SAVING; a pending or running builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent has no action to dispatch, so it is ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME");
            // The maximum age defaults to one day; zero or less turns the age check off in
            // loadPlaylist, so a MAX_AGE of 0 accepts a playlist of any age.
            final long maxAge = intent.getLongExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                final Playlist loaded = this.loadPlaylist(filename, maxAge);
                // A cancel flag on the service, the store or the builder discards the result: even
                // a loaded playlist is then not stored in currentPlaylist.
                if (!this.cancelRequested && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (loaded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast goes out, so
                        // receivers that call getPlaylist get the new one.
                        Audio262338_PlaylistManager.currentPlaylist = loaded;
                        broadcast.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, which tells
                        // receivers why nothing loaded.
                        broadcast.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(broadcast);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else {
                // A missing or empty filename fails at once, and the store is never touched.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Taken once into a local, so a concurrent setPlaylist cannot change the playlist in
            // the middle of expanding.
            final Playlist currentPlaylist = Audio262338_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
            else {
                // The id is captured early, so the cancelled and error broadcasts below still
                // carry it.
                final String playlistId = currentPlaylist.id;
                // An absent resource id stays 0, and getStringArray then throws
                // Resources.NotFoundException, which ends in ERROR_EXPANDING.
                final int filesResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                // A CANCEL that arrived before this point stops the work before any resources are
                // read.
                if (this.cancelRequested) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder takes the id and name and is kept in a field, so a CANCEL
                        // can reach it while tracks are added.
                        this.expander = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            try {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.Builder builder = this.expander;
                                // Title, description, author and artwork are copied from the
                                // current playlist, so the expanded one keeps them.
                                builder.title = currentPlaylist.title;
                                builder.description = currentPlaylist.description;
                                builder.author = currentPlaylist.author;
                                builder.artwork = currentPlaylist.artwork;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            catch (Resources.NotFoundException ex) {
                                ex.printStackTrace();
                                expanded = null;
                            }
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                else {
                    expanded = null;
                }
                // Cancellation takes priority over a finished build: a built playlist is then
                // dropped and currentPlaylist stays unchanged.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // As with LOAD, the shared playlist is replaced before receivers are told.
                        Audio262338_PlaylistManager.currentPlaylist = expanded;
                        broadcast.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                        this.savePlaylist(expanded, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
        }
        else if ("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever is shared at this moment; a null currentPlaylist ends in
            // ERROR_SAVING.
            this.savePlaylist(Audio262338_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the work in progress instead of waiting behind it.
        if (intent != null && "com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // Nothing in this class resets the flag, so any later LOAD or EXPAND handled by this
            // same instance is treated as cancelled.
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks the service to stop, which leads to onDestroy and its own cancel
            // checks.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on to the queue; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
