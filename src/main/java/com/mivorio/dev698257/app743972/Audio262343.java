/*
 * Activity that lists audio tracks, plays them through the bound AudioService and mirrors that
 * service's state in a control bar with play, pause, previous, next, a seek bar and shuffle and
 * repeat indicators. The playlist comes from one of two places: it is built directly from resource
 * arrays, or a non-expandable list is built that way while an expandable list is loaded or
 * expanded by Audio262343_PlaylistManager, whose broadcasts PlaylistManagerReceiver handles.
 * onStart binds the service and registers the receivers, and onStop undoes both. Between those
 * calls serviceConnection, AudioServiceReceiver and the click handlers share the playlist and
 * audioService fields. Context-menu actions cover setting a ringtone (after write-settings and
 * storage permission steps), sharing, cache downloads and deletes, and a track-info lookup shown
 * through managed dialogs 3 (progress) and 2 (result).
 */
package com.mivorio.dev698257.app743972;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio262343 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuCreator {

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * caller here.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private int toolbarColor;
    private boolean retainingInstance;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * This screen's list. PlaylistManagerReceiver replaces it after a load or expansion, and
     * serviceConnection may swap it for the service's own instance so that both share one object.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh progress should run but the options menu item does not exist yet;
     * onCreateOptionsMenu reads it and starts the progress once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources describe a list the playlist manager must expand; it selects
     * the load/expand path in onCreate and the reload in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets this to false. When true, track 0 starts once both a playlist and the
     * service exist, whichever of serviceConnection or refreshAdapter sees both first.
     */
    private boolean autoStartPending;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bindService call still waiting for its connection and serviceBound
     * marks an active connection; onStart checks both so it does not bind twice, and onStop
     * unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private AudioCacheService cacheService;
    private CacheStore cacheLoader;
    private boolean cacheServiceBound;

    /**
     * Each flag starts false in the instance initializer and gates both the context-menu entry and
     * the handling in onContextItemSelected, so an entry is neither shown nor acted on unless its
     * flag is true.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuShown;

    private SeekBar seekBar;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Track-info dialog state. These fields are written to the saved-instance bundle and read back
     * in onCreate, so the dialog can be rebuilt with the same text and scroll offset after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null means a lookup is owed; it is saved as
     * "GettingTrackInfo", so a recreated activity shows the progress dialog and starts the lookup
     * again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * URL of a stream whose metadata fetch should not be retried; hasNewHtml compares against it,
     * and a match makes the dialog show the stream without fetched metadata.
     */
    volatile String lastBadHtml;
    /**
     * -1 means not read yet; onCreate fills it from ColorUtils. The share actions use it to name a
     * color when no track text is available.
     */
    int accentColor = -1;
    /**
     * The last text passed to setTitleText, kept even when the view is missing. The Stopped and
     * NOW_PLAYING_TEXT_CHANGED handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Carries the chosen ringtone kind (1 ringtone, 2 notification, 3 alarm) and the track index
     * across the permission dialogs and the system settings screen. Both are -1 when nothing is
     * pending and are reset at each ending path.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private PlayerType playerType;
    private Toast toast;
    private int defaultIconColor;
    private int inactiveIconColor;

    private boolean blinkVisible;
    private BlinkHelper blinkTask;

    private final Handler handler;
    {
        // Created in the instance initializer, so it belongs to the thread that constructs the
        // activity; its posted runnables run there, which is the main thread for an activity.
        handler = new Handler();
        playerType = PlayerType.STREAM;
        toast = null;
        // Both icon colors start equal; applyThemeColors at the end of onCreate replaces them, and
        // onToolbarSwatchReady may replace them again.
        defaultIconColor = -536870913;
        inactiveIconColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        shareMenuShown = false;
        blinkVisible = false;
        // Each run shows the current-time view from the flag and then flips the flag, so the text
        // alternates between visible and invisible. With the flag at false the first run hides it.
        // The task is started when playback pauses on this playlist, and stopBlinking restores
        // visibility.
        blinkTask = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Reads the service position and reposts itself once per second only while the service reports
     * playing, so the loop stops on its own after a pause or stop. A position of -1 means no
     * position is known and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service rather than the service itself, so the
            // service is read through it here.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            bindSeekBar();
            // A service already paused on this playlist is shown by blinking the elapsed time as
            // soon as the connection arrives.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                startBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    // Three outcomes: a service with no playlist or an empty one takes this list;
                    // a service holding the same playlist keeps its instance, and this screen and
                    // the adapter switch to it so index and modes are shared; a service on a
                    // different playlist is left alone. In the first two cases playback is set to
                    // start at 0 without autoplay.
                    if (playingPlaylist == null || playingPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                    // The pending auto-start is handled here when the playlist arrived before the
                    // service did.
                    if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }
            // The indicators are redrawn from the saved preferences because the service connection
            // may arrive after onCreate drew them.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles the cache service's records for this playlist with the files on disk and the
     * current playback, off the main thread, and returns a Boolean telling whether any record
     * changed. The activity field must be set before execute. Results only reach the list in
     * onPostExecute, and a cancelled task reports nothing.
     */
    final class CacheStateTask extends AsyncTask {

        Audio262343 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // keepCached is the user's caching setting and resumeQueued is the auto-download
                // setting; both are read once per run.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a different playlist playing, the empty item is used as the current
                    // item, and every per-item state write below also requires isThisPlaylist.
                    boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isThisPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record stays marked cached only while caching is on and its
                                // file exists. For example, with caching on and the file deleted,
                                // !(true && false) is true, so the flag is cleared; with caching
                                // off, every cached flag is cleared.
                                if (cacheItem.cached && !(keepCached && activity.isCachedFilePresent(url))) {
                                    activity.cacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED downloads are restarted only when auto-download is on and
                                // the item is a downloadable non-live source. A QUEUED record with
                                // auto-download off falls to the else-if, which tests only PLAYING
                                // and STREAMING, so it is left unchanged.
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isThisPlaylist || !isCurrent)) {
                                    // A record still marked as playing or streaming that is not
                                    // the item the service is on is marked STOPPED, so the row
                                    // stops showing live playback.
                                    activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its state written each pass, which
                            // also sets changed, so a run that finds a playing or paused track
                            // always refreshes the list.
                            if (isThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only stale cached flags are cleared, using the same rule
                    // as above; playback states are not touched because nothing can report them.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(keepCached && activity.isCachedFilePresent(url))) {
                                activity.cacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled by onStop leaves the adapter untouched even if records changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Gives this screen its own cache record store, named from the activity name plus
            // "_cache.dat".
            cacheService.switchCache("Audio262343" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader is dropped with the connection, so nothing keeps using it after the
            // service has gone.
            cacheLoader = null;
        }
    };

    @Override
    public final void onItemClick(int ndx) {
        // Negative indexes, such as a RecyclerView NO_POSITION of -1, are ignored.
        if (ndx >= 0) {
            playTrack(ndx);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void createContextMenu(ContextMenu menu, int ndx) {
        if (playlist != null) {
            if (playlist.isValidIndex(ndx)) {
                AudioItem item = playlist.getItem(ndx);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, ndx, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, ndx, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, ndx, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, ndx, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, ndx, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and the item exist, that
     * the item is not a live stream and, for the ringtone kind only, that the device has
     * telephony. Each failure shows its own long toast. On success SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int ndx, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(ndx)) {
                    item = playlist.getItem(ndx);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gives the user-visible name used in the failure toasts; any value other than the three
     * RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String ringtoneName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return ringtoneName;
    }

    /**
     * Applies the mode to the service and to this screen's list, redraws the indicator and stores
     * the mode name under REPEAT_MODE. commit writes synchronously, so the loadRepeatMode that the
     * next tap calls reads the new mode. A null or empty message shows no toast, which is how the
     * options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * OFF is drawn with inactiveIconColor, which applyThemeColors derives via getSecondaryColor. The
     * ONE_TRACK and ALL_TRACKS modes use defaultIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            switch (mode) {
                case OFF:
                    iconView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iconView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iconView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    iconView.setColorFilter(color);
                    iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iconView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles this screen's list, then sets the mode on the service's list as well. The service's
     * list is shuffled only when hasSameOrder reports no match with this screen's list, which
     * keeps one order when both names refer to the same object. The mode name is committed under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean match = false;
                if (playlist != null) {
                    match = playingList.hasSameOrder(playlist);
                }
                if (!match) {
                    playingList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps whatever drawable it has; the other branches
     * reset the drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Keeps one Toast and only replaces its text, so rapid taps on shuffle or repeat update a
     * single toast instead of queueing one per tap.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the pending ringtone kind, because requestStoragePermission passes
        // the type as the code; 1, 2 and 3 map to ringtone, notification and alarm. A denial or an
        // empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Records the pending request, then asks for confirmation. On OK the system write-settings
     * screen opens for this package with request code 50, and onActivityResult continues the flow
     * when the user returns. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int ndx) {
        pendingRequestType = type;
        pendingRequestTrack = ndx;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev698257.app743972"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean ok;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Second step of setting a sound. If storage permission is missing, it shows a rationale
     * dialog when the platform says to, otherwise it asks at once, with the type as the request
     * code so onRequestPermissionsResult can resume. If it is already granted, the sound is set
     * right away and the pending request is cleared.
     */
    private void requestStoragePermission(int type, int ndx) {
        pendingRequestType = type;
        pendingRequestTrack = ndx;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field here because the
                                        // dialog callback runs later; a dialog answer changes
                                        // nothing else.
                                        ActivityCompat.requestPermissions(Audio262343.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtone(ndx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(ndx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(ndx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, which is why every listener passed here switches on
        // the button that was pressed.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this screen's list to the service and starts at its current
                        // index, or at 0 without a list, so pressing play takes over from any
                        // other list the service held.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int ndx = 0;
                        if (playlist != null) {
                            ndx = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", ndx);
                        intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(getPauseIntent());
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service only while it plays this list;
                    // otherwise only the local selection moves and the rows are redrawn, and
                    // nothing starts playing.
                    if (isPlayingThisPlaylist()) {
                        startService(getPrevIntent());
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(getNextIntent());
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(getStopIntent());
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from
                    // the stored preference rather than from the playlist field.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any stored mode other than SEQUENTIAL counts as on, so a tap turns shuffle
                    // off.
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    /**
     * The four helpers build explicit intents for the bound service's own class and action
     * strings, so audioService must be non-null when they are called.
     */
    private Intent getPauseIntent() {
        return new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
    }

    private Intent getPrevIntent() {
        return new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
    }

    private Intent getNextIntent() {
        return new Intent(audioService.getNextAction(), null, this, audioService.getClass());
    }

    private Intent getStopIntent() {
        return new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Playing counts only when the service plays
        // this screen's list, so with another list playing this screen still shows play.
        final boolean actuallyPlaying = playing && isPlayingThisPlaylist();
        ImageView buttonView = playButton;
        if (buttonView == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            buttonView = playButton;
        }
        if (buttonView != null) {
            if (actuallyPlaying) {
                buttonView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
            }
        }
        buttonView = pauseButton;
        if (buttonView == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            buttonView = pauseButton;
        }
        if (buttonView != null) {
            if (actuallyPlaying) {
                buttonView.setVisibility(View.VISIBLE);
            } else {
                buttonView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";
        int titleId = R.string.Audio262343_activity_title;
        if (titleId != 0) {
            title = getString(titleId);
        }
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds share text from an item. A titled item gets artist, album and year in parentheses,
     * comma-separated and skipping blanks; for example title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". A stream then gets a space and its URL. An untitled item uses
     * its URL alone. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String artist = "";
        String text;
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    text = item.url;
                } else {
                    text = "";
                }
            } else {
                artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ')';
                }
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.url;
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unknown group ids return the superclass result directly; every handled group returns
        // true.
        boolean handled = true;
        int ndx = item.getItemId();
        if (ndx == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);
                // Groups 1 to 3 need the write-settings step first when canWriteSettings is false;
                // otherwise they go straight to the storage-permission step.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, ndx);
                        } else {
                            requestWriteSettingsPermission(1, ndx);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, ndx);
                        } else {
                            requestWriteSettingsPermission(2, ndx);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, ndx);
                        } else {
                            requestWriteSettingsPermission(3, ndx);
                        }
                    }
                    break;
                case 4:
                    // Shares the description of the chosen track, falling back to a text naming
                    // the accent color when the description is empty.
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(ndx);
                            if (track != null) {
                                String message;
                                message = describeItem(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ColorUtils.getAccentColorName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                    playTrack(ndx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(ndx);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the chosen row is the service's current track
                    // on this playlist; on any other row nothing is sent.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(ndx)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(getPauseIntent());
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(ndx)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(getStopIntent());
                    }
                    break;
                // Restarts from the beginning. For the playing track the service seeks to 0 and
                // the cache's stored position becomes 0; for any other track only the stored
                // position is reset, and only when the cache service is bound. The list redraws
                // only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needDisplayUpdate = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(ndx)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.putInt(playlist.urlAt(ndx), 0);
                            }
                            needDisplayUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.putInt(playlist.urlAt(ndx), 0);
                            needDisplayUpdate = true;
                        }
                        if (needDisplayUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service with the URL, so the delete works before binding.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {

                        AudioItem audioItem = playlist.getItem(ndx);

                        if (audioItem != null) {

                            // The item is stored before showDialog(3), because onPrepareDialog for
                            // the progress dialog reads it to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        // Groups 11 and 12 both download only downloadable non-live items; 11 asks
                        // for playback when the download completes (AUTOPLAY true) and 12 only
                        // caches. Without a bound service the same request goes as a DOWNLOAD
                        // intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; with no binding the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
            }
        }
        return handled;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service holds a playlist that isSameAs this screen's list; most UI
        // updates from the service are filtered through this check.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
        // without a phone radio, hides and refuses the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isCachedFilePresent(String url) {
        // The cache service's value for a URL is used as the cached file's path; an empty URL or
        // an unbound cache counts as absent.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getValue(url)).exists();
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    private void stopBlinking() {
        // After the blink stops the view is forced visible, so a stop during the hidden phase does
        // not leave the time hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects the index first, then plays only if the adapter returns an item and the service
     * exists; otherwise only the selection changes.
     */
    private void playTrack(int ndx) {
        if (playlist != null) {
            playlist.setCurrentIndex(ndx);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(ndx);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", ndx);
                startService(intent);
                // Clearing the cached title view makes the following bindSeekBar set the title
                // again, because bindSeekBar sets it only when titleView is null.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    // When the service is not bound yet, the play intent itself is used to bind,
                    // and the connection callback then sets up the seek bar.
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    bindSeekBar();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than loadFileAge
     * milliseconds; with DAY_IN_MILLIS a file saved within the last 24 hours qualifies. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long loadFileAge) {
        Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.action.LOAD", null, this, Audio262343_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262343" + "_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS", loadFileAge);
        startService(intent);
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
            AudioListAdapter adapter = null;
            if (rvAdapter == null) {
                // The adapter is created once and later only given the new list, so the
                // RecyclerView keeps its adapter across reloads.
                adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262343);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (AudioListAdapter) rvAdapter;
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Restores the row index that savePlaylistState stored on pause, 0 when none was
                // stored.
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (autoStartPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean match = playlist.isSameAs(audioService.getPlaylist());
                        // Auto-start plays track 0 only when the service is stopped, or paused on
                        // a different playlist; for example a service paused on this list is left
                        // paused. The flag clears only once the service exists, so
                        // serviceConnection can still act on it.
                        if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                            playTrack(0);
                        }
                        autoStartPending = false;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the playing track selected.
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.checkConsistency();
                // A service playing another screen's list keeps it: if its list neither matches
                // this screen's list nor isSameAs the new one, nothing is handed over.
                if (!playingList.matches(playlist)) {
                    if (!playingList.isSameAs(newList)) {
                        return;
                    }
                    int ndx = playingList.getCurrentIndex();
                    // The stored index is stale when it is -1 or does not point, in the new list, at
                    // the item the service is playing. In that case the item is searched for in the
                    // new list by identity first, then by URL.
                    if (ndx == -1 || !AudioItem.areSame(newList.getItem(ndx), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            ndx = newList.indexOf(current);
                            if (ndx == -1) {
                                ndx = newList.indexOfUrl(current.url);
                            }
                        } else {
                            ndx = -1;
                        }
                    }
                    if (newList.isValidIndex(ndx)) {
                        newList.setCurrentIndex(ndx);
                    }
                }
                // The new list takes the service's playback state, so rows show the right state
                // before the next broadcast.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager's results. The sync flag is taken before playlist is
     * replaced: it is true when the service has no playlist or holds one isSameAs the old list,
     * and false with no service at all.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sync = true;
                if (audioService == null) {
                    sync = false;
                } else {
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList != null) {
                        sync = playingList.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager passes the loaded list through a static field rather than in the
                // intent; the stored modes override whatever the list carried.
                Playlist newList = Audio262343_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A freshly loaded list is saved back through the manager, which later answers
                    // with PLAYLIST_SAVED.
                    savePlaylistRequest();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = true;
                if (audioService == null) {
                    sync = false;
                } else {
                    Playlist playingList = audioService.getPlaylist();
                    if (playingList != null) {
                        sync = playingList.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newList = Audio262343_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress ends on expansion whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here, ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev698257.app743972.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's list, so another
            // list's playback never changes this control bar.
            boolean isPlayingThis = isPlayingThisPlaylist();
            if (isPlayingThis) {
                if ("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // Preparing shows the new track's title and resets the elapsed time to
                        // 0:00; the pause button appears at once.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is cleared on stop unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so each row shows the current
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev698257.app743972.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String text = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, other text is
                    // replaced by an empty title unless the current title is the no_track text.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTitleText(text);
                } else if ("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.mivorio.dev698257.app743972.broadcast.ERROR".equals(intentAction)) {
                    // A playback error message replaces the track title.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTitleText(errorMsg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setTitleText(String text) {
        // The text is recorded even when the view is missing, so it can still be saved and
        // restored.
        statusText = text;
        TextView view = titleView;
        if (view == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            view = titleView;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String text) {
        TextView view = currentTimeView;
        if (view == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
            view = currentTimeView;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        TextView view = totalTimeView;
        if (view == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
            view = totalTimeView;
        }
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. The bar is enabled only
     * while the service plays this list; max and progress come from the service, -1 positions and
     * durations show 0:00, and the once-per-second updater is posted while playing.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the elapsed time
                        // follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The enclosing branch has already checked audioService, so it is non-null here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio262343_activity_title);
        // The control bar is inflated into its stub; setInflatedId with NO_ID leaves the inflated
        // root with the id from its own layout, which onToolbarSwatchReady and applyThemeColors
        // look up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(LinearLayout.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        ImageButton button = playButton;
        if (button == null) {
            playButton = (ImageButton) findViewById(R.id.play);
            button = playButton;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = pauseButton;
        if (button == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            button = pauseButton;
        }
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout is assumed to contain the recycler; a missing view would throw here.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        boolean needGetTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Bundle keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoStartPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list. Only a fresh start decides expandability here, because a recreation
        // restored it from the bundle.
        if (Audio262343_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio262343_track_types, R.array.Audio262343_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio262343_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio262343_track_types, R.array.Audio262343_track_files);
            // An expandable list is loaded from its saved file, and a failed load leads to
            // expansion; a fixed list is built from the resource arrays at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is 0 when track info is being shown or fetched.
                loadPlaylist((needGetTrackInfo || showingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // The key names this playlist; expandPlaylist uses the same key so that both paths
                // describe one list.
                builder.key = "Audio262343" + "/playlist_" + "743972_698257_262343";
                builder = builder.withResources(this, R.array.Audio262343_track_files, R.array.Audio262343_track_titles, R.array.Audio262343_track_descriptions, R.array.Audio262343_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Colors are applied last, after the control bar has been inflated, so every view they
        // target exists.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows collected track info and clears showingTrackInfo when closed. Dialog 3 is
        // the progress dialog; cancelling it cancels the lookup, forgets the pending item and
        // removes the dialog so it is created again next time.
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Managed dialogs are re-shown after recreation, and this method runs on every show. For
     * dialog 3 that means a lookup starts again whenever pendingTrackInfoItem survives, which is
     * how a restored "GettingTrackInfo" item resumes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
                    // The scroll is posted so it runs after the dialog lays out, restoring the
                    // offset saved in onSaveInstanceState.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream fetches its metadata unless its URL equals lastBadHtml, in
                    // which case it is shown with no metadata.
                    if (hasNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio262343_StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showStreamInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    MetadataCallback listener = new Audio262343_TrackTagsCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.url;
                            String folder = playlist.folder;
                            // Asset paths get the playlist folder as prefix; for example folder
                            // "audio" and URL "a.mp3" give "audio/a.mp3", and an empty folder
                            // leaves the name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio262343_ShowTrackInfoWithoutTags(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (handler != null) {
                // With nothing to look up the progress dialog is removed, posted because it is
                // being prepared at this moment.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Shows or hides a heading, divider and text of the track info dialog; true when shown.
    private boolean showInfoSection(int headingId, int lineId, int textId, String value) {
        // The lookups assume trackInfoView exists, which holds only after dialog 2 has been
        // created.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return true;
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        return false;
    }

    /**
     * Fills the dialog fields for a stream. ShoutcastInfo.empty() is compared by identity and
     * treated like null. With a song title, the title becomes the item title, a blank line, then
     * the song title.
     */
    private void fillStreamInfo(AudioItem item, ShoutcastInfo metadata) {
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked so showInfoSection hides those sections for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup at once, then posts the dialog swap so it runs on the main thread after
     * the caller returns: the progress dialog goes and the info dialog opens scrolled to the top.
     */
    private void showStreamInfo(final AudioItem item, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    // The steps of showTrackInfo that the lookup callbacks (Audio262343_StreamInfoListener,
    // _TrackTagsCallback and _ShowTrackInfoWithoutTags) take on the main thread.
    static void showTrackInfo(Audio262343 outer, AudioItem item, ShoutcastInfo info) {
        outer.showStreamInfo(item, info);
    }

    // The lookup has ended: it is no longer cancelled with the progress dialog.
    static void clearTrackInfoTask(Audio262343 outer) {
        outer.trackInfoTask = null;
    }

    // A new info dialog starts scrolled to the top.
    static void resetTrackInfoScroll(Audio262343 outer) {
        outer.trackInfoScrollY = 0;
    }

    // Nothing waits for track info any more, so a recreation does not start the lookup again.
    static void clearPendingItem(Audio262343 outer) {
        outer.pendingTrackInfoItem = null;
    }

    /**
     * A null URL counts as not new; with lastBadHtml null, any non-null URL counts as new.
     */
    private boolean hasNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastBadHtml);
        }
        return isNew;
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
        // -1 means no toolbar color is available, so the control bar keeps its background;
        // textColor goes on to applyThemeColors, where -1 picks the theme color.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Seeds the manager with an empty list carrying this playlist's key and modes, then sends the
     * resource array ids so the manager can build the tracks and save the result. The answer comes
     * as PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio262343_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio262343" + "/playlist_" + "743972_698257_262343";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio262343_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262343_track_files);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262343_track_titles);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262343_track_descriptions);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262343_track_types);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262343" + "_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void showRefreshAction() {
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            // With the menu item present the progress runs now; otherwise the flag defers it to
            // onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The stored name wins, with OFF as the default; an unknown stored name throws from valueOf.
     * The playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeN = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeN);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeN = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeN);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, which refreshAdapter
     * scrolls back to, together with the playlist's playback state and current index. Nothing is
     * written before the layout manager exists.
     */
    private void savePlaylistState() {
        int ndx = 0;
        if (layoutManager != null) {
            int result = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (result != RecyclerView.NO_POSITION) {
                ndx = result;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", ndx);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system write-settings screen. The result code is not used;
        // the permission is checked again, and when granted the flow goes on to the storage step
        // for the saved track.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status expands again, SAVED
        // reloads a file up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio262343_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a binding exists or is in progress; the connection
        // callback finishes the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev698257.app743972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters and clears
        // them, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev698257.app743972.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev698257.app743972.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, iFilter);
            }
        }
        // This runs before the connection arrives on a first start, so the bar stays disabled
        // until serviceConnection calls bindSeekBar again.
        bindSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is stored on every pause so a later refreshAdapter can restore it.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Audio262343_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistRequest();
            }
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached title and seek bar views makes the next start look them up again and
        // re-set the title from the service.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled so its callback does not fire into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * The list goes to the manager through its static field, which must be set before
     * startService; only the file name travels in the intent.
     */
    private void savePlaylistRequest() {
        Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262343.PlaylistManager.action.SAVE", null, this, Audio262343_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262343" + "_playlist.json");
        Audio262343_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains state; the next onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked with the "material" value through the checker shared by all
        // instances.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus from the stored preferences, so
     * the menu agrees with the indicators; shuffle defaults to on and repeat to off for unlisted
     * modes.
     */
    private void updateOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        checkedItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        break;
                }
                item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as a toolbar action only when shareMenuShown is set, and removed
        // otherwise.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and its reference is what
        // showRefreshAction and hideRefreshAction operate on; a deferred progress starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // The shuffle choices leave result false, so the superclass also sees them; the repeat
            // choices count as handled only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(getStopIntent());
                }
                result = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                // Share text comes from the service's now-playing text, leaving out the no_track
                // text. For a stream the URL is added after a space, so now-playing "Song" gives
                // listening_to("Song") followed by the URL. Without a current service track, the
                // selected item is described instead.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (message.length() > 0) {
                            message += ' ';
                        }
                        message += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        message = describeItem(track);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getAccentColorName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                result = true;
                break;
            }
            default:
                break;
        }
        // The superclass handles the item whenever this switch did not mark it handled.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * -1 means the icon color is taken from the toolbar theme. inactiveIconColor is a dimmed variant
     * of it, used for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                defaultIconColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            defaultIconColor = themeColor;
        }
        // The dimmed color starts equal to the main one and is derived from the toolbar theme only
        // when that theme resolves. Shuffle and repeat start dimmed, and the update icon methods
        // recolor them for active modes.
        inactiveIconColor = defaultIconColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resId), defaultIconColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

}
