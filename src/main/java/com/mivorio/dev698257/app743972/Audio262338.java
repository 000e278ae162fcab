/*
 * Displays one fixed audio playlist in a RecyclerView with transport controls, and drives playback
 * through a bound AudioService that holds the list being played. onCreate either builds the
 * playlist straight from resource arrays or, when Playlist.isExpandable says so, asks
 * Audio262338_PlaylistManager to load or expand it, and that result arrives later through
 * PlaylistManagerReceiver broadcasts. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service and receiver state only
 * changes between those two calls. The local list and the service's list are compared with
 * isSameAs throughout: broadcast handling, the seek bar and prev/next go to the service only when
 * both are the same list. Shuffle and repeat modes live in a shared preferences file and win over
 * the playlist's own values, while track-info lookups and ringtone permission prompts keep their
 * pending state in fields that outlast dialogs and recreation.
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

/**
 * Acts as the adapter's row-click and context-menu callback as well as the click listener for the
 * transport buttons, so user input on the list and the controls all lands in this class.
 */
public class Audio262338 extends MivorioActivity
        implements View.OnClickListener,
                   AudioListAdapter.OnItemClickListener,
                   AudioListAdapter.ContextMenuCreator
{

    /**
     * The six info strings are the texts onPrepareDialog puts into the track-info dialog;
     * showTrackInfo fills them, an empty or null value hides that section, and they round-trip
     * through the instance-state bundle.
     */
    String infoAlbum;

    String infoArtist;

    String infoDescription;

    String infoShoutcast;

    String infoTitle;

    String infoYear;

    /**
     * Compared by isDifferentFromLastHtml: a live-stream item whose URL equals this value skips
     * the network metadata fetch and gets an empty result instead. It is saved under
     * "LastBad7Html" and read back in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * The lookup started in onPrepareDialog for the progress dialog: a MetadataFetchTask,
     * MetadataLoader or FileInfoTask. It stays non-null until a result arrives, or until the
     * progress dialog is cancelled or onDestroy runs, both of which cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. onPrepareDialog fills
     * the dialog only while it is set, and a restored true value makes onCreate load the playlist
     * with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Item whose details are being looked up. It must be set before
     * showDialog(DIALOG_TRACK_INFO_PROGRESS), because onPrepareDialog reads it to choose the
     * lookup; it is parcelled in onSaveInstanceState and read back in onCreate.
     */
    AudioItem pendingTrackItem;

    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog; each new result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * -1 means not resolved yet; onCreate replaces it with the theme's accent colour, whose name
     * fills the share text when no track text is available.
     */
    int defaultColor;

    /**
     * Shared by refreshList, which scrolls to the saved row, and savePlaylistState, which records
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Request codes 1, 2 and 3 equal the request types used by ensureStoragePermission. Dialog IDs
     * are a separate namespace, so DIALOG_TRACK_INFO_PROGRESS sharing the value 3 does not clash.
     */
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; it comes back through onActivityResult,
     * not onRequestPermissionsResult, and lies outside the 1 to 3 range used for storage
     * permission requests.
     */
    private static final int CHANGE_SETTINGS_PERMISSION_REQUEST = 50;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    static final int DIALOG_TRACK_INFO = 2;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int RINGTONE_PERMISSION_REQUEST = 1;

    /**
     * Set by cacheConnection once the cache service is bound. While it is null, the download and
     * delete context actions send intents to AudioCacheService instead, and isCached reports
     * false.
     */
    private AudioCacheService cacheService;

    private boolean cacheServiceBound;

    /**
     * Phase of the blink: the runnable shows the label when this is true, hides it when false,
     * then flips it.
     */
    private boolean blinkOn;

    // Toggles the current time label on and off while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the update makes successive runs alternate between visible and
                // invisible. Stopping the blinker leaves the label as the last run set it, which
                // is why each place that stops it also sets the label VISIBLE.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The playlist this screen lists. onServiceConnected may swap it for the service's own
     * instance, PlaylistManagerReceiver for the manager's result, and it reaches the service
     * through setPlaylist.
     */
    private Playlist playlist;
    private CacheStore cacheStore;

    /**
     * True from the moment bindService is called until onStop. It keeps onStart from binding a
     * second time before onServiceConnected has set serviceBound, and lets onStop unbind a binding
     * that has not connected yet.
     */
    private boolean bindRequested;

    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * The pair holds a context-menu request (row position and request type 1, 2 or 3) across the
     * write-settings screen, the rationale dialog and the permission callback; -1 in either means
     * nothing is pending, and the dialog, settings and permission handlers reset both to -1 once
     * the request is finished or refused.
     */
    private int pendingItemPosition;
    private int pendingRequestType;

    /**
     * Taken from the binder in onServiceConnected; null until the first connection and after
     * onDestroy. onServiceDisconnected and onStop leave it set, so a non-null value does not by
     * itself mean the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Player type read from PodcastPreferences on each onStart; the constructor starts it at
     * STREAM.
     */
    private PlayerType streamType;

    /**
     * Whether the toolbar keeps its refresh item; true for expandable playlists and carried across
     * recreation as "NeedRefreshAction".
     */
    private boolean needRefresh;
    /**
     * When true the playlist comes from Audio262338_PlaylistManager (load, expand, save) instead
     * of being built directly from the resource arrays, and onRestart and onStop talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected starts track 0 unconditionally, while refreshList does so only
     * if the service is stopped, or paused on another list; both then clear it.
     */
    private boolean refreshPending;

    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshAnimating;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu
     * drops that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle, kept for instance state and compared against the no_track
     * string by AudioServiceReceiver.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * Colour filters for the controls, computed in applyTheme: primary marks the buttons and
     * active shuffle or repeat modes, secondary marks inactive modes.
     */
    private int primaryTint;
    private int secondaryTint;
    /**
     * Views looked up lazily. onStop and playTrack null some of them so the next access fetches
     * them again, and a null trackTitleView is what makes updateSeekBar reload the title from the
     * service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Feature switches set false in the constructor. They decide which entries createContextMenu
     * adds and whether onContextItemSelected acts on groups 1 to 4; shareMenuEnabled also decides
     * whether the toolbar share item survives onCreateOptionsMenu.
     */
    private boolean alarmEnabled;
    private boolean notificationEnabled;
    private boolean ringtoneEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Cancelled and dropped in onStop; onPostExecute checks isCancelled, so a cancelled run does
     * not redraw the list.
     */
    private CacheSyncTask cacheSyncTask;
    private int rotation;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one
     * instead of queuing another toast.
     */
    private Toast toast;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop; playTrack binds again
     * when it is false.
     */
    private boolean serviceBound;
    /**
     * Once bound, the connection reconciles the two playlists: if the service already holds a
     * non-empty list that isSameAs this one, the activity adopts the service's instance; if the
     * service has no tracks, this list is handed to it; a different non-empty list on the service
     * is left alone.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service instance through serviceReference; the cast expects
            // the bound service to be an AudioService.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed only after audioService is assigned, since updateSeekBar
            // disables the bar while there is no service.
            updateSeekBar();
            // Reconnecting to a service paused on this list resumes the blinking time label.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying()) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's object keeps later isSameAs checks and index
                        // changes in step with what the service is playing.
                        playlist = servicePlaylist;
                        // Both branches reset startPosition to 0 and turn autoplay off on the
                        // service after the lists are reconciled.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn here because the mode lookups can fall back to the
            // service once it exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private final Handler handler;
    private int toolbarColor;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio262338_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };
    /**
     * Runs on the main thread through seekBar.postDelayed and re-posts itself every 1000 ms only
     * while the service reports playing, so the chain ends by itself when playback stops;
     * updateSeekBar starts it again on the next Playing state.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    private static boolean initialized;
    private static MivorioActivity.ParentChecker sharedHelper;

    static {
        Audio262338.initialized = true;
        // One ParentChecker is shared by every instance; isParentReachable asks it about the
        // "material" parent.
        sharedHelper = new MivorioActivity.ParentChecker();
    }
    
    /**
     * -1 marks values not known yet: no colour, no pending permission request, no rotation. The
     * Handler is created on the thread constructing the activity, the main thread, so runnables
     * posted to it run there.
     */
    public Audio262338() {
        this.defaultColor = -1;
        this.currentTimeView = null;
        this.totalTimeView = null;
        this.trackTitleView = null;
        this.pendingRequestType = -1;
        this.pendingItemPosition = -1;
        this.streamType = PlayerType.STREAM;
        this.trackInfoView = null;
        this.toast = null;
        this.primaryTint = -536870913;
        this.secondaryTint = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = false;
        this.shareMenuEnabled = false;
        this.blinkOn = false;
        this.handler = new Handler();
        this.rotation = -1;
    }
    
    /**
     * Builds "title (artist, album, year)" from the non-empty parts and wraps it in the
     * listening_to string. For title "Song", no artist, album "Best" and year "1999" the inner
     * text is "Song (Best, 1999)"; with none of the three it is just "Song". A stream also gets a
     * space and its URL appended. Without a title the URL alone is used, and a null item or one
     * with neither gives an empty inner text.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String playTitle;
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                playTitle = audioItem.title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present, and whichever part comes first takes no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    playTitle = playTitle + " (";
                    if (hasArtist) {
                        playTitle = playTitle + artist;
                        if (hasAlbum) {
                            playTitle = playTitle + ", " + album;
                        }
                        if (hasYear) {
                            playTitle = playTitle + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        playTitle = playTitle + album;
                        if (hasYear) {
                            playTitle = playTitle + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        playTitle += year;
                    }
                    playTitle += ")";
                }
                if (audioItem.isStream()) {
                    if (playTitle.length() > 0) {
                        playTitle += " ";
                    }
                    playTitle += audioItem.url;
                }
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) {
                playTitle = audioItem.url;
            }
            else {
                playTitle = "";
            }
        }
        else {
            playTitle = "";
        }
        return this.getString(R.string.listening_to, new Object[] { playTitle });
    }
    
    /**
     * Stores the request first so the dialog and permission callbacks can finish it later. With
     * WRITE_EXTERNAL_STORAGE already granted it sets the sound at once and clears the request;
     * otherwise it asks, showing the rationale dialog first when the platform says one is due, and
     * onRequestPermissionsResult completes the job.
     */
    private void ensureStoragePermission(final int requestType, final int itemPosition) {
        this.pendingRequestType = requestType;
        this.pendingItemPosition = itemPosition;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The negative or any other button, or cancelling, drops the pending request; only
                // OK goes on to the system prompt.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio262338.this.pendingRequestType = -1;
                                Audio262338.this.pendingItemPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request type doubles as the permission request code,
                                // so 1, 2 and 3 come back as RINGTONE_, NOTIFICATION_ and
                                // ALARM_PERMISSION_REQUEST.
                                ActivityCompat.requestPermissions(Audio262338.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                break;
                            }
                            default: {
                                Audio262338.this.pendingRequestType = -1;
                                Audio262338.this.pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio262338.this.pendingRequestType = -1;
                        Audio262338.this.pendingItemPosition = -1;
                    }
                });
            }
            else {
                // The request type doubles as the request code, so the callback knows which sound
                // type to set.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            }
        }
        else {
            // A request type outside 1 to 3 sets nothing but is still cleared below.
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST: {
                    this.setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST: {
                    this.setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST: {
                    this.setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestType = -1;
            this.pendingItemPosition = -1;
        }
    }
    
    private void loadPlaylist(final long maxAge) {
        // The max age is in milliseconds.
        final Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.LOAD", null, this, Audio262338_PlaylistManager.class);
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist instead; onCreate passes 0 or one day, and onRestart one
        // day.
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262338_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The cache service maps a URL to a local file path through getValue; the item counts as
     * cached only when that file exists. No service, a null URL or an empty URL gives false
     * without touching the file system.
     */
    private boolean isCached(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getValue(url)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylistToService(final Playlist newPlaylist) {
        // With no service playlist the new list is simply handed over. When the service's list
        // matches the current local list, only the playback state is copied. Otherwise the
        // service's list must be the same list as newPlaylist, or the method returns without
        // touching the service; then the current index is repaired and the state copied.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // matches against the old local list decides whether index repair can be skipped;
                // a service list that neither matches it nor isSameAs the new list stops the
                // method here.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's stored index may not point at what it is really playing in the
                    // new list. In that case the track is looked up in the new list, first as an
                    // item and then by URL.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index still -1 or out of range leaves the new list's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the list rows show the service's playing or paused state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * Selects the index on the local list even when nothing can be played, then asks the service
     * to play only if the adapter has an item there and a service reference exists. The play
     * intent is sent with startService, making the service started as well as bound; if the
     * binding was lost, the same intent binds again and onServiceConnected refreshes the seek bar.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling the title view makes the next updateSeekBar fetch the new track's title from
            // the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            }
            else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid position,
     * not a live stream and, for ringtones only, a device with telephony; each failure shows a
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(final int position, final int audioType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item2;
                if (this.playlist.isValidIndex(position)) {
                    item2 = this.playlist.getItem(position);
                }
                else {
                    item2 = null;
                }
                if (item2 == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else if (item2.source.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(audioType) }), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_ITEM", item2);
                    intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_TYPE", audioType);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(audioType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install time, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        else {
            writeSettings = true;
        }
        return writeSettings;
    }
    
    /**
     * Passes a bare playlist (key, automatic expand mode, current modes and this class name) to
     * the manager through its static setter, then starts the EXPAND action with the resource array
     * IDs for files, titles, descriptions and types. The manager is told to save after expanding,
     * and refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the
     * receiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio262338_PlaylistManager.class);
        final Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio262338/playlist_743972_698257_262338";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = this.getClass().getName();
        Audio262338_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262338_track_files);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262338_track_titles);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262338_track_descriptions);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262338_track_types);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262338_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    
    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * The stored preference wins, with OFF as its default. Enum.valueOf returns a constant or
     * throws, so the fallbacks to the playlist, the service and finally OFF are reached only if
     * getSharedPreferences yields null; a stored name that is not a constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            valueOf = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getRepeatMode();
            }
            else {
                valueOf = Playlist.RepeatMode.OFF;
            }
        }
        return valueOf;
    }
    
    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * setAsSound only receives one of these three from its callers.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }
    
    /**
     * Same lookup as getRepeatMode under the "PLAYLIST_MODE" key, with SEQUENTIAL as the default
     * and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode valueOf = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            valueOf = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (valueOf == null) {
            if (this.playlist != null) {
                valueOf = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                valueOf = this.audioService.getShuffleMode();
            }
            else {
                valueOf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return valueOf;
    }

    private boolean hasTelephony() {
        // A device reporting PHONE_TYPE_NONE, such as a tablet without a radio, gets false, which
        // hides the ringtone menu entry and makes setAsSound refuse ringtone requests.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for a non-null URL unlike lastBadHtml; a null URL gives false, so onPrepareDialog
     * shows an empty result for it without fetching.
     */
    private boolean isDifferentFromLastHtml(final String url) {
        if (url != null) {
            if (!url.equals(this.lastBadHtml)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * True when the service holds the same list as this screen, whatever its playback state, so a
     * paused or stopped service still counts. It gates the seek bar, prev and next, and all
     * handling in AudioServiceReceiver.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the row savePlaylistState stored under "listIndex" (0 if none). That value lives in the
     * activity's own preferences, apart from the shared mode file.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262338));
        }
        else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // With refreshPending set, track 0 starts only when the service is stopped, or paused on a
        // different list; a service playing anything, or paused on this list, is left alone. The
        // flag is cleared either way.
        if (this.refreshPending && this.playlist != null && this.audioService != null) {
            final boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
            boolean autoPlay = false;
            if (this.audioService.isStopped()) {
                autoPlay = true;
            }
            else if (this.audioService.isPaused() && !matches) {
                autoPlay = true;
            }
            if (autoPlay) {
                this.playTrack(0);
            }
            this.refreshPending = false;
        }
    }
    
    /**
     * The playlist travels through the manager's static setter, not the intent, so it is set
     * before startService hands the work over; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.SAVE", null, this, Audio262338_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262338_playlist.json");
        Audio262338_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Records the first fully visible row, or 0 when no row is fully visible or the list is empty,
     * plus the playback state name and current index. commit writes synchronously, so the values
     * are stored before this method returns.
     */
    private void savePlaylistState() {
        if (this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Applies the mode to the service and the local list, redraws the indicator and stores the
     * name under "REPEAT_MODE" before any toast; menu selections pass null and so show no toast,
     * while the indicator button passes a message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Reshuffles the local list when shuffle is switched on, and the service's list too unless
     * hasSameOrder reports it already follows the local order. Switching to SEQUENTIAL only sets
     * the mode; no list is reordered here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * The text goes into statusText even when the view cannot be found, so onSaveInstanceState
     * still has it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by the back key.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Null or empty text is ignored, and the same Toast object is shown again with the new text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Expands the refresh item's action view; if the menu has not been created yet,
     * refreshAnimating records the request so onCreateOptionsMenu can apply it.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        }
        else {
            this.refreshAnimating = true;
        }
    }
    
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }
    
    /**
     * Exactly one of play and pause ends up visible: pause only when the caller says playing and
     * the service holds this list, play otherwise.
     */
    private void updateControlVisibility(final boolean playing) {
        int showPause;
        if (playing && this.isPlaylistPlaying()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back from the write-settings screen: if the permission is now granted, the stored request
     * moves on to the storage-permission step; if not, it is dropped. Every result is also passed
     * to the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == CHANGE_SETTINGS_PERMISSION_REQUEST) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingItemPosition != -1) {
                    this.ensureStoragePermission(this.pendingRequestType, this.pendingItemPosition);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Inflates the music controls into their stub, wires the buttons, sets up the list and
     * restores saved dialog and refresh state, then gets the playlist one of three ways: built
     * directly from resources, loaded by the manager, or, when the manager is already busy, left
     * to arrive by broadcast.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio262338_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the ID from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 is the constructor's marker, so the accent colour is read only once per instance.
        if (this.defaultColor == -1) {
            this.defaultColor = ColorUtils.getAccentColor(this);
        }
        boolean needLoadPlaylist;
        boolean trackInfo = needLoadPlaylist = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            // needLoadPlaylist mirrors trackInfo: it is true only when a pending lookup item was
            // restored.
            needLoadPlaylist = trackInfo;
        }
        // Cleared on every creation, so no earlier request to start track 0 carries into a new
        // instance.
        this.refreshPending = false;
        // While the manager is neither loading nor expanding, this screen starts its own work;
        // when it is busy, its result arrives through PlaylistManagerReceiver once onStart has
        // registered it.
        if (!Audio262338_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio262338_track_types, R.array.Audio262338_track_files);
	        if (this.playlistExpandable) {
            	this.needRefresh = true;
            	long maxAge;
            	// Max age is 0 when a track-info dialog or lookup is being restored.
            	if (this.showingTrackInfo || needLoadPlaylist) {
            		maxAge = 0L;
            	}
            	else {
            		maxAge = DateUtils.DAY_IN_MILLIS;
            	}
            	this.loadPlaylist(maxAge);
	        }
            else {
            	// A non-expandable list is built synchronously from the four resource arrays and
            	// shown at once, with no manager round trip.
            	final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
            	playlistBuilder.key = "Audio262338/playlist_743972_698257_262338";
            	final Playlist.Builder withResources = playlistBuilder.withResources(this, R.array.Audio262338_track_files, R.array.Audio262338_track_titles, R.array.Audio262338_track_descriptions, R.array.Audio262338_track_types);
            	withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	withResources.shuffleMode = this.getShuffleMode();
            	withResources.repeatMode = this.getRepeatMode();
            	withResources.className = this.getClass().getName();
            	playlist = withResources.build();
            	this.refreshList();
            }
        }
        else {
            // With the manager busy and no saved state, the flags are recomputed from the
            // resources; a recreated activity keeps the restored ones.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio262338_track_types, R.array.Audio262338_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            // An expansion still running brings the refresh progress back.
            if (Audio262338_PlaylistManager.isExpanding(this)) {
            	this.startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme's colours; onToolbarSwatchReady reapplies the theme later
        // with its text colour.
        this.applyTheme(-1);
    }
    
    /**
     * Managed dialogs are created once per ID and reused, while onPrepareDialog fills them on
     * every showDialog. The progress dialog is discarded with removeDialog after each lookup, so
     * the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
        case DIALOG_TRACK_INFO: {
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Clearing the flag stops onPrepareDialog and onSaveInstanceState from
                    // treating the dialog as still open.
                    Audio262338.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    Audio262338.this.showingTrackInfo = false;
                }
            }).create();
        }
        case DIALOG_TRACK_INFO_PROGRESS: {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    // Cancelling the progress dialog aborts the running lookup and forgets the
                    // item, so the item is no longer saved with the instance state.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        Audio262338.this.trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });
            return progressDialog;
        }
        default: {
            return super.onCreateDialog(id);
        }
        }
    }
    
    /**
     * The menu's share and refresh items depend on flags set before the menu exists, and the
     * refresh item is kept in a field so later progress calls can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With the share feature on, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed.
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is replayed here.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * The binding itself is released in onStop; this cancels any running lookup, forgets its item
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The shuffle cases leave handled false, so the superclass also sees those items.
        boolean handled = false;
        // goto_current_track only shows a toast here; the repeat items count as handled only when
        // a playlist exists, otherwise they fall through to the superclass.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            // The scroll position is saved before expansion replaces the list, so refreshList can
            // return to it.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The item is reported as handled even when there is no service to stop.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The share text prefers the service's now-playing text, skipped when it is the
            // no_track placeholder, plus the stream URL; without a loaded track it describes the
            // list's current item, and as a last resort it uses listening_to filled with the
            // accent colour's name.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String s2 = s;
                if (s.length() == 0) {
                    s2 = this.getString(R.string.listening_to, new Object[]{ColorUtils.getAccentColorName(this, this.defaultColor)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * The list position and playback state are written on every pause, so a later refreshList,
     * even in a new instance, can restore the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }
    
    /**
     * Runs on every showDialog: for the info dialog it fills each section from the info fields,
     * and for the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the artist, album, year, stream and description sections is a heading, a line
        // view and a text; all three are shown when the text is non-empty and gone otherwise. The
        // title row is always filled, with a placeholder for an empty title.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // new description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio262338.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Lookup choice: a live stream fetches stream metadata from its URL unless that URL
            // equals lastBadHtml; an asset reads tags from the packaged file; anything else reads
            // tags from the URL through FileInfoTask. With no pending item a failure toast is
            // posted.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(item.url)) {
                        // Each branch keeps the item in pendingTrackItem while its task runs, so
                        // onSaveInstanceState can carry an unfinished lookup across recreation.
                        this.pendingTrackItem = item;
                        final MetadataFetchTask.ResultListener taskCallback = new Audio262338_StreamInfoListener(this, item);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(taskCallback);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    final MetadataCallback taskCallback = new Audio262338_TrackTagsCallback(this, item);
                    if (item.isAsset()) {
                        final MetadataLoader loader = new MetadataLoader(taskCallback);
                        this.trackInfoTask = loader;
                        try {
                            final String url = item.url;
                            final String folder = this.playlist.folder;
                            // The asset path is the playlist folder plus the URL: folder "tracks"
                            // and URL "a.mp3" give "tracks/a.mp3", while a null or empty folder
                            // leaves "a.mp3".
                            final String s = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            loader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(s)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog removal and toast are posted, so they run after this
                            // showDialog call has returned.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Audio262338.this, Audio262338.this.getString(R.string.track_info_not_available, new Object[]{item.title}), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final FileInfoTask fileInfoTask = new FileInfoTask(taskCallback);
                        this.trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio262338_TrackInfoFailedToast(this));
            }
        }
    }
    
    /**
     * Check marks come from the stored preferences, the same source the indicators use; an
     * unexpected repeat mode marks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item2 = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n;
                switch (repeatMode) {
                    case OFF: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        n = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // grantResults is empty when the request was interrupted.
                // Each code maps to the same sound type as in
                // ensureStoragePermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every request code, including ones passed to the superclass, so a stale
        // position cannot be reused by a later request.
        this.pendingRequestType = -1;
        this.pendingItemPosition = -1;
    }
    
    /**
     * Only expandable playlists are touched: a manager status of EXPANDED triggers a fresh
     * expansion and SAVED a reload with a one-day max age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio262338_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Stores the lookup item, dialog texts and refresh flags under the keys onCreate reads. The
     * scroll offset is taken from the live view only while the info dialog is showing; otherwise
     * no offset is saved and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds with the START action and player type 0 unless a binding exists or is already in
     * progress. Each receiver is created and registered only when its field is null, and onStop
     * unregisters and nulls them, so each start after a stop registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev698257.app743972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev698257.app743972.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.mivorio.dev698257.app743972.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter4);
            }
        }
        // This runs before the new connection completes; a service reference kept from the
        // previous binding lets the controls update at once, and without one the seek bar is
        // disabled.
        this.updateSeekBar();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases the binding (even one not yet connected), unregisters the three
     * receivers and drops cached views, so the next onStart rebinds and registers from scratch.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio262338_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means there is no swatch colour, so the controls' background is left unchanged. The
        // theme is still reapplied with textColor.
        if (toolbarColor != -1) {
            // The swatch colour is stored and painted behind the controls; applyTheme then retints
            // their icons and labels.
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The group ID names the action and the item ID is the playlist position; an item ID of -1, or
     * a group not listed here, goes to the superclass. createContextMenu adds groups 1 to 4 and 6,
     * and groups 11 to 19 (download, cancel download, play, pause, stop, reset position, delete)
     * are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean onContextItemSelected;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Setting a sound takes two grants in turn: write-settings through
                    // requestWriteSettingsPermission and onActivityResult, then storage through
                    // ensureStoragePermission.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(RINGTONE_PERMISSION_REQUEST, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(ALARM_PERMISSION_REQUEST, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        else {
                            final AudioItem itemAt = this.playlist.getItem(itemId);
                            if (itemAt == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                            else {
                                String s = this.buildNowPlayingText(itemAt);
                                if (s.length() == 0) {
                                    s = this.getString(R.string.listening_to, new Object[] { ColorUtils.getAccentColorName(this, this.defaultColor) });
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Only the item is recorded here; showDialog runs onPrepareDialog, which picks and
                // starts the lookup.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem itemAt2 = this.playlist.getItem(itemId);
                        if (itemAt2 != null) {
                            itemAt2.source.isLiveStream();
                            this.pendingTrackItem = itemAt2;
                            this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 both download a downloadable, non-live item, 11 with autoplay
                // and 12 without, through the bound cache service when there is one and by intent
                // otherwise.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem itemAt2 = this.playlist.getItem(itemId);
                        if (itemAt2 != null && itemAt2.isDownloadable() && !itemAt2.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(itemAt2.url, false, true);
                            } else {
                                final Intent intent2 = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", itemAt2.url);
                                intent2.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", true);
                                this.startService(intent2);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem itemAt2 = this.playlist.getItem(itemId);
                        if (itemAt2 != null && itemAt2.isDownloadable() && !itemAt2.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(itemAt2.url, false, false);
                                break;
                            }
                            final Intent intent2 = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", itemAt2.url);
                            intent2.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", false);
                            this.startService(intent2);
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem itemAt2 = this.playlist.getItem(itemId);
                        if (itemAt2 != null) {
                            this.cacheService.cancelDownload(itemAt2.url);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrack(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the list the
                // service holds.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Resetting the saved position writes 0 under the track URL in the cache service;
                // for the track this list is playing, the service also seeks to 0. The rows are
                // redrawn only when something changed.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.putInt(this.playlist.urlAt(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.putInt(this.playlist.urlAt(itemId), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting goes through the bound cache service, or as a DELETE intent to
                // AudioCacheService when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem itemAt2 = this.playlist.getItem(itemId);
                        if (itemAt2 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(itemAt2.url);
                                break;
                            }
                            final Intent intent2 = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", itemAt2.url);
                            this.startService(intent2);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            onContextItemSelected = true;
        } else {
            onContextItemSelected = super.onContextItemSelected(menuItem);
        }
        return onContextItemSelected;
    }
    
    /**
     * Play hands the local list to the service, replacing whatever list it held, and starts the
     * list's current index, or 0 with no list. Pause and stop only forward the action. Prev and
     * next go to the service while it holds this list; otherwise they move the local selection
     * only and redraw the rows, without playing.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int currentIndex;
                if (this.playlist != null) {
                    currentIndex = this.playlist.getCurrentIndex();
                }
                else {
                    currentIndex = 0;
                }
                intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for the new
            // state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 takes the primary tint from the toolbar theme's foreground colour, keeping the previous
     * value if the theme attribute is missing; any other value is used directly. The secondary
     * tint equals the primary unless the toolbar theme derives one from it. Buttons, time labels
     * and the title get the primary tint, and the shuffle and repeat indicators the secondary,
     * their inactive look.
     */
    private void applyTheme(final int themeTintColor) {
        if (themeTintColor == -1) {
            final int themeAttrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                this.primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeAttrId));
            }
        }
        else {
            this.primaryTint = themeTintColor;
        }
        this.secondaryTint = this.primaryTint;
        final int themeAttrId2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeAttrId2 != 0) {
            this.secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeAttrId2), this.primaryTint);
        }
        final ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.primaryTint);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryTint);
        }
        final ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryTint);
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it primary; sequential, and any other mode,
     * reset the shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Off shows the repeat icon in the secondary tint, all-tracks shows it in the primary tint,
     * and one-track swaps to the repeat-one icon in the primary tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Called by the lookup listeners with the result. The task and pending item are cleared at
     * once; the dialog work is posted to the main-thread handler, which removes the progress
     * dialog, fills the info fields and shows the info dialog. Artist, album and year are always
     * blanked, so those sections stay hidden for these results.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final ShoutcastInfo trackResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // ShoutcastInfo.empty() or null means no metadata: only the item title is shown
                    // and the stream block stays empty.
                    if (trackResult == null || trackResult == ShoutcastInfo.empty()) {
                        Audio262338.this.infoTitle = pendingTrackItem.title;
                        Audio262338.this.infoShoutcast = "";
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        // Example: title "Song" and song title "Live" give "Song", a blank line,
                        // then "Live", using the platform line separator.
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio262338.this.infoTitle = pendingTrackItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        }
                        else {
                            Audio262338.this.infoTitle = pendingTrackItem.title;
                        }
                        // Stream block: online when status is non-zero, else offline, then current
                        // and unique listeners, peak, maximum and bitrate, each on its own line
                        // from the format resources.
                        Audio262338.this.infoShoutcast = ((trackResult.status != 0) ? Audio262338.this.getString(R.string.metadata_status_online) : Audio262338.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio262338.this.getString(R.string.metadata_current_listeners, new Object[] { trackResult.currentListeners, trackResult.uniqueListeners }) + lineSeparator + Audio262338.this.getString(R.string.metadata_peak_listeners, new Object[] { trackResult.peakListeners }) + lineSeparator + Audio262338.this.getString(R.string.metadata_max_listeners, new Object[] { trackResult.maxListeners }) + lineSeparator + Audio262338.this.getString(R.string.metadata_bitrate, new Object[] { trackResult.bitrate });
                    }
                    Audio262338.this.infoArtist = "";
                    Audio262338.this.infoAlbum = "";
                    Audio262338.this.infoYear = "";
                    // Inside the runnable the parameter, not the field cleared above, supplies the
                    // title, description and URL.
                    Audio262338.this.infoDescription = pendingTrackItem.description;
                    Audio262338.this.trackInfoScrollY = 0;
                    Audio262338.this.showingTrackInfo = true;
                    Audio262338.this.showDialog(DIALOG_TRACK_INFO);
                    Audio262338.this.isDifferentFromLastHtml(pendingTrackItem.url);
                }
            });
        }
    }

    // The steps of showTrackInfo that Audio262338_TrackTagsCallback and
    // Audio262338_ShowTrackInfoWithoutTags take on the main thread.

    /** The lookup has ended: it is no longer cancelled with the progress dialog. */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    /** A new info dialog starts scrolled to the top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** Nothing waits for track info any more, so a recreation does not start the lookup again. */
    void clearPendingItem() {
        this.pendingTrackItem = null;
    }

    /**
     * Looks the seek bar up again on every call and enables it only while the service holds this
     * list. With a loaded track it sets the maximum to the duration, shows position and duration
     * (0:00 for -1), reloads the title when the title view was dropped, and starts progressUpdater
     * while playing; without a track it shows 0.
     */
    private void updateSeekBar() {
        if ((this.seekBar = (SeekBar) this.findViewById(R.id.seekbar)) != null) {
            if (this.audioService != null && this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek; progress set by the updater or the receiver comes
                        // with fromUser false. While another list is playing, dragging moves the
                        // label but not playback.
                        if (fromUser && Audio262338.this.audioService != null) {
                            if (Audio262338.this.isPlaylistPlaying()) {
                                Audio262338.this.audioService.seekTo(progress);
                            }
                            Audio262338.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updateControlVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio262338_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the request, then OK opens the system write-settings screen for this package with
     * request code 50, and the flow resumes in onActivityResult; the negative or any other button,
     * or cancelling, drops the request.
     */
    private void requestWriteSettingsPermission(final int requestType, final int pendingItemPosition) {
        this.pendingRequestType = requestType;
        this.pendingItemPosition = pendingItemPosition;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio262338.this.pendingRequestType = -1;
                        Audio262338.this.pendingItemPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev698257.app743972"));
                        Audio262338.this.startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    default: {
                        Audio262338.this.pendingRequestType = -1;
                        Audio262338.this.pendingItemPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Audio262338.this.pendingRequestType = -1;
                Audio262338.this.pendingItemPosition = -1;
            }
        });
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegated to the shared ParentChecker with the "material" name.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio262338.sharedHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position plays
     * that row.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public void createContextMenu(final ContextMenu menu, final int position) {
        // Each entry's item ID is the playlist position, and the group ID tells
        // onContextItemSelected which action was picked. The ringtone entry appears only on
        // devices with telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            // The track-info entry is added only for a real item; without one the header shows a
            // generic title.
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this screen's list. State changes update
     * title, controls, seek bar and blinking, then redraw the rows; position changes move the seek
     * bar; text changes set the title; errors show their message as the title; TRACK_CHANGED does
     * nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio262338.this.isPlaylistPlaying()) {
                if ("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be a PlaybackState name, since valueOf below throws on
                    // null or an unknown name.
                    final String state = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing: {
                            if (Audio262338.this.audioService != null) {
                                Audio262338.this.setTrackTitle(Audio262338.this.audioService.getNowPlayingText());
                            }
                            Audio262338.this.updateControlVisibility(true);
                            if (Audio262338.this.blinker != null && Audio262338.this.currentTimeView != null) {
                                Audio262338.this.blinker.stop();
                                Audio262338.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio262338.this.seekBar != null) {
                                Audio262338.this.seekBar.setProgress(0);
                            }
                            Audio262338.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (Audio262338.this.seekBar == null) {
                                Audio262338.this.seekBar = (SeekBar) Audio262338.this.findViewById(R.id.seekbar);
                            }
                            if (Audio262338.this.seekBar != null) {
                                Audio262338.this.seekBar.setProgress(0);
                            }
                            Audio262338.this.setCurrentTimeText("0:00");
                            Audio262338.this.updateControlVisibility(false);
                            if (Audio262338.this.blinker != null && Audio262338.this.currentTimeView != null) {
                                Audio262338.this.blinker.stop();
                                Audio262338.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is cleared unless it already shows the no_track
                            // placeholder.
                            if (Audio262338.this.statusText != null && !Audio262338.this.statusText.equals(Audio262338.this.getString(R.string.no_track))) {
                                Audio262338.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing re-reads the whole state through updateSeekBar, which also
                        // restarts the progress updater.
                        case Playing: {
                            Audio262338.this.updateSeekBar();
                            Audio262338.this.updateControlVisibility(true);
                            if (Audio262338.this.blinker != null && Audio262338.this.currentTimeView != null) {
                                Audio262338.this.blinker.stop();
                                Audio262338.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Pause starts the blinking time label; the next Preparing, Playing or
                        // Stopped state stops it.
                        case Paused: {
                            Audio262338.this.updateControlVisibility(false);
                            if (Audio262338.this.blinker != null) {
                                Audio262338.this.blinker.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio262338.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio262338.this.seekBar != null) {
                        final int intExtra2 = intent.getIntExtra("com.mivorio.dev698257.app743972.extra.SEEK_POSITION", 0);
                        Audio262338.this.seekBar.setProgress(intExtra2);
                        Audio262338.this.setCurrentTimeText(TimeFormatter.format(intExtra2));
                    }
                } else if ("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track placeholder; while the service is stopped
                    // a non-empty text is blanked unless the title already shows the placeholder.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio262338.this.getString(R.string.no_track);
                    } else if (Audio262338.this.audioService != null && Audio262338.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio262338.this.statusText != null && !Audio262338.this.statusText.equals(Audio262338.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio262338.this.setTrackTitle(nowPlaying);
                } else if (!"com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev698257.app743972.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio262338.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and cache settings.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and audio service the task reads.
         */
        Audio262338 activity;

        /**
         * Returns true when any cache entry changed. For each item with a cache entry, its cached
         * flag is cleared unless caching is on and the file still exists; a QUEUED entry is
         * downloaded when auto-download is on; a PLAYING or STREAMING entry that is not the
         * service's current item becomes STOPPED. Without a service only the cached-flag pass
         * runs, and each loop checks isCancelled so a cancel ends it early.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean b;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean autoDelete = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty(), and the !matches test alone stops every playing or
                    // streaming entry.
                    final AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    b = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.url;
                            final boolean sameAs = item.matches(current);
                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached && !(autoDelete && this.activity.isCached(url))) {
                                    this.activity.cacheService.putBoolean(url, false);
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameAs)) {
                                    this.activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The service's current item in this list is then marked STREAMING,
                            // PLAYING or PAUSED from the service's own state.
                            if (matches && sameAs) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        b = true;
                                    }
                                    else {
                                        this.activity.cacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        b = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size2 = this.activity.playlist.size();
                    b = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); ++j) {
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 != null) {
                            final String url2 = item3.url;
                            if (this.activity.cacheService.contains(url2) && this.activity.cacheService.getItem(url2).cached && !(autoDelete && this.activity.isCached(url2))) {
                                this.activity.cacheService.putBoolean(url2, false);
                                b = true;
                            }
                        }
                    }
                }
            }
            else {
                b = false;
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // The rows are redrawn only for an uncancelled run that changed something, while the
            // list view still exists.
            if (!this.isCancelled() && (Boolean) o && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the local one, takes
     * the stored modes, is attached to the service and shown; a failed load falls back to
     * expansion; a failed expansion stops the refresh progress; PLAYLIST_SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean b = true;
            if ("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // b stays true only when a service exists and either has no playlist or holds the
                // same list as the current local one; && binds tighter than ||, so a null service
                // playlist never reaches isSameAs. Then the new list is also pushed to the service
                // below.
                if (Audio262338.this.audioService == null || Audio262338.this.audioService.getPlaylist() != null && !Audio262338.this.audioService.getPlaylist().isSameAs(Audio262338.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio262338.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio262338.this.getShuffleMode();
                final Playlist playlist2 = Audio262338_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    Audio262338.this.playlist = playlist2;
                    // The stored modes overwrite whatever modes the saved or expanded list
                    // carried.
                    Audio262338.this.playlist.repeatMode = repeatMode;
                    Audio262338.this.playlist.shuffleMode = shuffleMode;
                    Audio262338.this.attachPlaylistToService(Audio262338.this.playlist);
                    Audio262338.this.refreshList();
                    Audio262338.this.updateShuffleIndicator(Audio262338.this.getShuffleMode());
                    Audio262338.this.updateRepeatIndicator(Audio262338.this.getRepeatMode());
                    Audio262338.this.savePlaylist();
                    if (b) {
                        Audio262338.this.audioService.setPlaylist(Audio262338.this.playlist);
                        Audio262338.this.audioService.startPosition = 0;
                    }
                    Audio262338.this.updateSeekBar();
                    if (Audio262338.this.audioService != null && Audio262338.this.isPlaylistPlaying() && Audio262338.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio262338.this.blinker != null) {
                            Audio262338.this.blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio262338.this.expandPlaylist();
            }
            else if ("com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio262338.this.audioService == null || Audio262338.this.audioService.getPlaylist() != null && !Audio262338.this.audioService.getPlaylist().isSameAs(Audio262338.this.playlist)) {
                    b = false;
                }
                final Playlist.RepeatMode repeatMode = Audio262338.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio262338.this.getShuffleMode();
                final Playlist playlist2 = Audio262338_PlaylistManager.getPlaylist();
                if (playlist2 != null) {
                    Audio262338.this.playlist = playlist2;
                    Audio262338.this.playlist.repeatMode = repeatMode;
                    Audio262338.this.playlist.shuffleMode = shuffleMode;
                    Audio262338.this.attachPlaylistToService(Audio262338.this.playlist);
                    Audio262338.this.refreshList();
                    Audio262338.this.updateShuffleIndicator(Audio262338.this.getShuffleMode());
                    Audio262338.this.updateRepeatIndicator(Audio262338.this.getRepeatMode());
                    if (b) {
                        Audio262338.this.audioService.setPlaylist(Audio262338.this.playlist);
                        Audio262338.this.audioService.startPosition = 0;
                    }
                }
                // The refresh progress stops on every EXPANDED broadcast, even when the manager
                // hands over no playlist.
                Audio262338.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only a failed expansion needs handling here; other error statuses leave the
                    // screen as it is. PlaylistStatus.valueOf throws on a status name it does not
                    // know.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio262338.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev698257.app743972.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
