/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the work by the intent action. Each stage records a PlaylistStatus both in a field and
 * in private SharedPreferences, so other components can read it through the static getStatus
 * helpers without a service instance. Each outcome is announced by a broadcast: loaded, not
 * loaded, expanded, saved or error. The static currentPlaylist carries a loaded playlist into a
 * later expand or save. A CANCEL intent is acted on in onStartCommand, which marks the active
 * store or builder cancelled so the worker reports a cancelled status.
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

public class Audio262342_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives any one service instance and is shared by load, expand and save
   * requests and by callers of the static accessors.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Holds the store of the most recent load or save; each load and each save replaces it. Volatile
   * because onStartCommand and onDestroy read it on the main thread while the worker writes it.
   */
  private volatile Playlist.PlaylistStore playlistLoader = null;
  private volatile Playlist.Builder playlistExpander = null;

  /**
   * In-memory copy of the last value given to setStatus; broadcasts read this field, not the
   * persisted one.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by CANCEL and never cleared here, so later load and expand requests handled by the same
   * instance also report cancelled.
   */
  private volatile boolean cancelled = false;

  public Audio262342_PlaylistManager() {
    super("Audio262342_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Returns the last persisted status, or UNKNOWN if none was ever written. valueOf throws if the
   * stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * These helpers read the persisted status, so they work from any component with a context.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread, so a cancel reaches a request that is still
      // running on the worker. The intent still goes to super and is queued, but onHandleIntent
      // does nothing with it.
      if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (playlistLoader != null) {
          // onHandleIntent checks isCancelled on this store after load returns and then reports
          // CANCELLED_LOADING.
          playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        // stopSelf without a start id stops the service even with intents still queued; onDestroy
        // then cancels any store or builder that is pending or running.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // While a save is under way its store is not cancelled, so the file write can finish.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.LOAD".equals(action)) {
        // Persisted first, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME");
        // Defaults to one day; zero or a negative value turns off the staleness check in
        // loadPlaylist.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Checked after loading, so a playlist that did load is thrown away if a cancel arrived
          // meanwhile. A builder left cancelled by an earlier expand request also counts as a
          // cancel.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent intentToSend = new Intent();
              intentToSend.setAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
              // Published through the static field before the broadcast, so receivers can read it
              // with getCurrentPlaylist. The status here is FRESH, set by loadPlaylist.
              setCurrentPlaylist(playlist);
              intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intentToSend);
            }
          } else {
            // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
            Intent intentToSend = new Intent();
            intentToSend.setAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
            intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS", status.name());
            intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intentToSend);
          }
        } else {
          // Reached when the filename is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpand = false;
        // Expands the playlist that the last load or expand left in the static field. If there is
        // none, the request ends in ERROR_EXPANDING with no id in the broadcast.
        Playlist playlistToExpand = currentPlaylist;
        if (playlistToExpand != null) {
          String playlistId = playlistToExpand.id;
          // A missing id defaults to 0, which getStringArray rejects with
          // Resources.NotFoundException, and the expansion ends in ERROR_EXPANDING.
          int filesResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          Playlist result = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            return;
          } else if (playlistToExpand != null) {
            Resources resources = getResources();
            if (resources != null) {
              // A new builder is made for each expansion. It takes the id and name, the mode
              // settings are copied below, and the tracks come from the four resource arrays.
              playlistExpander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
              if (playlistExpander != null) {
                try {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.Builder builder = playlistExpander;
                  builder.streaming = playlistToExpand.streaming;
                  builder.repeatMode = playlistToExpand.repeatMode;
                  builder.shuffleMode = playlistToExpand.shuffleMode;
                  builder.autoAdvance = playlistToExpand.autoAdvance;
                  result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                } catch (Resources.NotFoundException e) {
                  // result stays null, so the request falls through to ERROR_EXPANDING below.
                  e.printStackTrace();
                }
              }
            }
          }
          // Cancellation is checked before result, so a cancel wins even if the build finished.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (result != null) {
              Intent intentToSend = new Intent();
              intentToSend.setAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(result);
              intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.PLAYLIST_ID", result.id);
              sendBroadcast(intentToSend);
            }
            // The save runs on the same worker after the EXPANDED broadcast. It moves the status
            // on to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpand) {
              savePlaylist(result, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current. With no playlist or no filename, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME"));
      } else if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * The field is updated before the preferences. commit writes synchronously, so a getStatus call
   * made right after returns the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns a playlist only when the load finishes, is not cancelled and is fresh enough.
   * Otherwise it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING. A
   * cancelled load leaves the status at LOADING for the caller to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistLoader = new Playlist.PlaylistStore();
    if (playlistLoader != null) {
      try {
        // The time is taken before load, so time spent loading is not counted in the age.
        final long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          final long age = now - playlistLoader.timestamp;
          // With maxAgeMillis at one day (86,400,000), a timestamp written 25 hours earlier gives
          // an age of 90,000,000, so the result is STALE. A timestamp in the future gives a
          // negative age and is STALE too.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistLoader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Either way a broadcast follows: PLAYLIST_SAVED on success, ERROR otherwise.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces playlistLoader, so CANCEL acts on this save store. onDestroy leaves it alone
      // while the status is SAVING.
      playlistLoader = new Playlist.PlaylistStore(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intentToSend = new Intent();
          intentToSend.setAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
          intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(intentToSend);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * STATUS carries the status the caller has just set; filename and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intentToSend = new Intent();
    intentToSend.setAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.ERROR");
    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
    intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intentToSend.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intentToSend);
  }
}
