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
import android.support.v7.app.AlertDialog;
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
 * Shows a playlist together with the player controls of the audio service.
 */
public class Audio262339 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuCreator {

    /**
     * Ids of the two managed dialogs built in onCreateDialog: GET_TRACK_INFO_DIALOG_ID is the
     * indeterminate progress dialog whose preparation starts the metadata lookup, and
     * TRACK_INFO_DIALOG_ID shows the result from the trackInfo fields.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. It has to differ from 1, 2 and 3, because
     * those sound types are themselves used as the runtime permission request codes in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sStartupDone = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar background from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect or unbind, so a
     * non-null value does not mean the service is bound; serviceBound records that.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Every use checks for null, and several context menu
     * actions then fall back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Running cache check, cancelled with interruption in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * View of the info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved across recreation and reapplied after
     * layout in onPrepareDialog; showTrackInfo and resetTrackInfoScroll set it back to 0 for a new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. showTrackInfo writes them; they are saved and restored with
     * the instance state so a re-shown dialog keeps its text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null while a lookup is pending. It is saved as a
     * Parcelable, so after recreation onPrepareDialog of the progress dialog can start the lookup
     * again.
     */
    AudioItem pendingTrack;
    /**
     * Lookup task of the progress dialog; cancelled when that dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Stream url compared by isNewHtml; a live item whose url equals it skips the network fetch
     * and shows the info dialog with no stream data.
     */
    volatile String lastBadHtml;
    /**
     * Whether the list comes from the playlist manager rather than straight from resources; it
     * decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or track list refresh starts track 0 and clears the
     * flag. onCreate resets it on every creation.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null before the menu exists or when the list has no
     * refresh action. Spinner requests made while it is null wait in startRefreshWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * A spinner start asked for before the menu existed; onCreateOptionsMenu replays it. Saved
     * across recreation.
     */
    private boolean startRefreshWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed with OK or cancelled; saved so
     * the dialog content is prepared again after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. It can be replaced by the service's own instance when both are the same
     * list, or by the manager's loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheStore cacheHandle;
    /**
     * Cached views, looked up on first use. onStop drops seekBar and trackTitleView so they are
     * looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it once from the theme.
     */
    int accentColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row waiting on permissions, or -1 when
     * nothing waits. Each path of the permission chain either completes the request or clears
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the player preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Icon and text color for the controls, and the color of a mode indicator that is off;
     * applyTheme recomputes both.
     */
    private int tintColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set once the connection arrives; serviceBindRequested marks a bind in
     * flight, so onStart does not bind twice. onStop unbinds when either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates on the context menu: each flag decides whether createContextMenu adds its entry and
     * whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides whether the options menu shows the share item as an action or removes it.
     */
    private boolean shareMenuShown = false;
    /**
     * Current phase of the paused-time blink; flipped on each run of the blink callback.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; used to post dialog work back to it from
     * lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded when the activity was created.
     */
    private int lastDisplayRotation = -1;

    /**
     * Connection to AudioService, bound from onStart and from playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on every bind, including rebinding after onStop. The binder must be a ServiceBinder
        // whose serviceReference holds an AudioService; any other binder fails the cast.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs first so the seek bar, times and play and pause buttons reflect the service
            // before the list is reconciled.
            updateProgressBar();
            // Receivers are unregistered while the activity is stopped, so a pause that happened
            // meanwhile is picked up here and starts the blinking time, if it paused this list.
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // A non-empty service list that isSameAs this one is adopted, so activity and service
            // share one object and one current index. An empty or missing service list is replaced
            // by this one, and a different non-empty list is left as it is.
            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                if (service_playlist != null && service_playlist.size() != 0) {
                    if (playlist.isSameAs(service_playlist)) {
                        playlist = service_playlist;
                        // Start from the beginning with autoplay off, so handing over a list does
                        // not by itself start playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A play request that waited for the service is carried out now that it is
                // connected.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are read from the stored preferences, not from either playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it switches the service to this screen's own
     * cache file, so entries from other playlists are kept apart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio262339_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The cached handle belongs to the lost service, so it is dropped with it.
            cacheHandle = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current time label between visible and invisible; with the label
            // not looked up yet it does nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and current time once a second. A position of
     * -1 means unknown: the label shows "0:00" and the ProgressBar clamps the -1 progress to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself only while playing, so the chain ends on pause or stop;
                    // updateProgressBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * First step of setting a sound after write access is settled. The type and row are stored
     * before anything else so the rationale dialog or the asynchronous permission result can
     * resume the request; when the storage permission is already granted the sound is set at once
     * and the pending pair cleared.
     */
    private void requestStoragePermission(final int sound_type, final int track_index) {
        pendingRequestCode = sound_type;
        pendingTrackIndex = track_index;

        // Runtime check of the external storage write permission.
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale dialog comes first; its OK button asks again
            // with pendingRequestCode, which onRequestPermissionsResult maps back to the sound
            // type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio262339.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            // Cancel, or any button other than OK, drops the pending request so a
                            // later permission result finds nothing to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back or a tap outside the dialog drops the request the same way.
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancel_listener);
            } else {
                // The request code is the sound type itself, e.g. 2 for a notification sound.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, sound_type);
            }
        } else {
            // Maps the menu codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM; any other value sets nothing.
            switch (sound_type) {
                case 1:
                    setTrackAsSound(track_index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(track_index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(track_index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is finished, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String text, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types sent by requestStoragePermission. Only the first
     * result is checked because one permission is requested; an empty result array, as for an
     * interrupted request, sets nothing. Other codes go to the superclass, and the pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used when canWriteSettings is false. Write-settings access can only be granted on the system
     * settings screen, so the request is stored, a confirmation dialog is shown, and OK opens that
     * screen.
     */
    private void requestWriteSettingsPermission(final int sound_type, final int track_index) {
        pendingRequestCode = sound_type;
        pendingTrackIndex = track_index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS; the package uri opens the page
                        // for this app only.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev698257.app743972"));
                        // The outcome comes back to onActivityResult under REQUEST_WRITE_SETTINGS.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancel_listener);
    }

    /**
     * The result code is not read: write access is checked again with canWriteSettings. When
     * granted the chain moves on to the storage step, e.g. a ringtone on row 4 continues as
     * requestStoragePermission(1, 4); when refused the pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set; a request cleared in the meantime is not
                    // resumed.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 there is no run-time write-settings check, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also counts as
     * having service. It hides the ringtone entry and refuses setting a ringtone.
     */
    private boolean hasCellularService() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * -1 asks for the foreground color of the toolbar theme. If that theme attribute
     * resolves to 0, tintColor keeps its previous value.
     */
    private void applyTheme(int newColor) {
        if (newColor == -1) {
            // get a color for icons from the toolbar_theme
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                tintColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, resid));
            }
        } else {
            tintColor = newColor;
        }
        // The shuffle and repeat indicators use inactiveColor, the toolbar theme's secondary
        // color, while off. When no toolbar theme resolves, inactive equals tint.
        inactiveColor = tintColor;
        // The theme is looked up again so the secondary color comes from the same toolbar theme as
        // the tint.
        int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, resid), tintColor);
        }

        // SRC_IN keeps each icon's shape and alpha but replaces its color. The transport controls
        // and times take tintColor, while both mode indicators start with inactiveColor until the
        // update methods recolor an active one.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Delegates the millisecond to text formatting to TimeFormatter.
     */
    private static String formatTime(int msecs) {
        return TimeFormatter.format(msecs);
    }

    /**
     * Looks the label up on first use; with no such view in the layout the text is dropped.
     */
    private void setCurrentTime(String formatted_time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatted_time);
        }
    }

    private void setTotalTime(String formatted_time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formatted_time);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and the stop
     * handling still see the latest text.
     */
    private void setTrackTitle(String new_title) {
        statusText = new_title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(new_title);
        }
    }

    /**
     * Puts the seek bar and current time back to zero, as after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again each time, because onStop drops it. When the service is missing
     * or plays another list the bar is disabled and the method returns before the play and pause
     * buttons are touched.
     */
    private void updateProgressBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            // The bar's range is the duration in milliseconds, so progress and seek positions
            // share that unit: with a 185000 ms track, dragging to the middle seeks to about
            // 92500.
            if (audioService.hasTrack()) {
                int duration_msecs = audioService.getDuration();
                seekBar.setMax(duration_msecs);
                // The title is filled only when the view is not cached yet; playTrack and onStop
                // drop the cached view precisely so that this refreshes it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position_msecs = audioService.getPosition();
                if (position_msecs != -1) {
                    seekBar.setProgress(position_msecs);
                    setCurrentTime(formatTime(position_msecs));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // The duration is read again for the total label; -1 shows "0:00".
                duration_msecs = audioService.getDuration();
                if (duration_msecs != -1) {
                    setTotalTime(formatTime(duration_msecs));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second progress chain while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Replaces any earlier listener. Only user drags seek, and only while this list is the
            // service's; the current time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // Runs only when the seek bar exists, after the early return for a foreign list.
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause while this list is playing, play in every
     * other case, including playback of another list.
     */
    private void updatePlayPauseVisibility(boolean is_playing) {
        int visible_id = -1;
        if (is_playing && isPlayingThisPlaylist()) {
            visible_id = R.id.pause;
        } else {
            visible_id = R.id.play;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible_id == R.id.pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible_id == R.id.pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the text for sharing a track. A non-empty title gets the non-empty parts of album,
     * artist and composer in brackets, e.g. title "Song", album "A", composer "C" gives "Song (A,
     * C)", and a stream adds a space and its url. Without a title the url alone is used. The
     * result is wrapped in the listening_to string.
     */
    private String buildTrackTitle(AudioItem track) {
        String track_title = "";
        if (track != null) {
            track_title = track.title;
            if (track_title != null && track_title.length() > 0) { // track has non-empty metadata title
                // If album, artist, or composer info is available, add it to the track name
                String album = track.album;
                String artist = track.artist;
                String composer = track.composer;
                boolean has_album = (album != null && album.length() > 0);
                boolean has_artist = (artist != null && artist.length() > 0);
                boolean has_composer = (composer != null && composer.length() > 0);
                if (has_album || has_artist || has_composer) {
                    track_title += " (";
                    if (has_album) {
                        track_title += album;
                        if (has_artist) {
                            track_title += ", " + artist;
                        }
                        if (has_composer) {
                            track_title += ", " + composer;
                        }
                    } else if (has_artist) {
                        track_title += artist;
                        if (has_composer) {
                            track_title += ", " + composer;
                        }
                    } else if (has_composer) {
                        track_title += composer;
                    }
                    track_title += ")";
                }
                // Streams get their url appended after the title part.
                if (track.isStream()) {
                    if (track_title.length() > 0) {
                        track_title += " ";
                    }
                    track_title += track.url;
                }
            } else { // no track metadata
                String uri = track.url;
                if (uri != null && uri.length() > 0) {
                    track_title = track.url;
                } else {
                    track_title = "";
                }
            }
        }
        // The title fills the format argument of listening_to, so even an empty title gives the
        // surrounding text.
        return getString(R.string.listening_to, track_title);
    }

    /**
     * Asks the manager for the list saved in the JSON file, passing the age limit given by the
     * caller: onCreate passes a day, or 0 while a dialog is being restored. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.action.LOAD", null, this, Audio262339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262339_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The selection is stored on the list first, so it stays even when nothing can play yet. With
     * an item and a service, the list is handed over and a play intent carries the index; if not
     * bound yet, the same intent binds, and onServiceConnected updates the screen.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The adapter decides whether the row exists; no adapter or no item at that position ends
        // here.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", index);
        startService(intent);

        // Dropping the cached title view makes the next updateProgressBar fill in the new title.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressBar();
        }
    }

    /**
     * Starts a full expansion by the manager. An empty default list with the stored modes becomes
     * the manager's current playlist, the four resource arrays describe the tracks, and the result
     * is saved after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio262339_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.key = "Audio262339/playlist_743972_698257_262339";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = this.getClass().getName();
        Playlist defaultPlaylist = playlistBuilder.build();
        // The manager takes the list from this static slot, not from the intent, so it must be set
        // before the service starts.
        Audio262339_PlaylistManager.setCurrentPlaylist(defaultPlaylist);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262339_track_files);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262339_track_titles);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262339_track_descriptions);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262339_track_types);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262339_playlist.json");
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * SHUFFLE recolors the current icon with tintColor and leaves the drawable as it is;
     * SEQUENTIAL and any other mode reset the drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffle_mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's list. When they are the same
     * object, the first shuffle already reordered it, hasSameOrder holds and it is not shuffled
     * twice; with no local list the service's list is shuffled unconditionally. Turning shuffle
     * off only changes the mode here. The mode is stored under PLAYLIST_MODE with a synchronous
     * commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_playlist;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        } else {
            service_playlist = null;
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !service_playlist.hasSameOrder(playlist) : true)) {
                service_playlist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // The menu passes null for a silent change; the indicator buttons pass a message to toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain repeat
     * icon. Only OFF and unknown modes take inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its own setter rather than a direct change to its
     * list; the local list and the stored REPEAT_MODE preference are updated as well.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both indicators follow the stored preferences, so they can be redrawn without a playlist or
     * service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache maps the uri to.
     */
    private boolean isCachedFileExisting(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getValue(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(Playlist new_playlist) {
        // Without a service or a new list nothing is handed over.
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.checkConsistency();
                // When the service's list no longer matches the activity's old list, the service
                // may be playing something else: if it isn't even the same list as the new one,
                // the service is left untouched.
                if (!service_playlist.matches(playlist)) {
                    if (!service_playlist.isSameAs(new_playlist)) {
                        return;
                    }
                    // The service's own index is trusted only while it points, in the new list, at
                    // the item the service is actually playing. Otherwise the playing item is looked
                    // up in the new list, first as an item and then by its uri.
                    int index = service_playlist.getCurrentIndex();
                    // Example: the service's index is 3 but the new list has another item there;
                    // the playing item is then found at 5 and the new list selects 5. When no
                    // match is found the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(new_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current_item = audioService.getCurrentItem();
                        if (current_item != null) {
                            index = new_playlist.indexOf(current_item);
                            if (index == -1) {
                                index = new_playlist.indexOfUrl(current_item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so its rows can show it.
                new_playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(new_playlist);
            // A handed-over list starts from the beginning of the selected track.
            audioService.startPosition = 0;
        }
    }

    /**
     * The manager saves the list it finds in its static slot, so setCurrentPlaylist must come
     * before startService. The answer arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.action.SAVE", null, this, Audio262339_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262339_playlist.json");
        Audio262339_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id says which action an entry stands for (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row, which onContextItemSelected reads back. An
     * invalid row gets no menu at all; an empty row gets a generic header and no info entry.
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem selected_item = playlist.getItem(position);
            if (selected_item != null) {
                menu.setHeaderTitle (selected_item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
            // A ringtone is offered only when the device can take calls.
            if (ringtoneAllowed && hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Previous and next move playback while this
     * list is the service's; otherwise they only move the local selection and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The list is handed over before the play intent, so the service plays this
                    // list at its current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist implies audioService is non-null here.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is read from the stored preference, so it matches the indicator even
                // when no list exists.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row; -1 goes straight to the superclass. Every group handled below
     * returns true even when its guard blocks the action, and unknown groups go to the superclass.
     * Groups 1 to 3 begin the permission chain: write-settings access first, then storage.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        // Write access already exists, so the chain starts at the storage step.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selected_item = playlist.getItem(position);
                            if (selected_item != null) {
                                String share_title = buildTrackTitle(selected_item);
                                // Fallback share text made from the accent color name.
                                if (share_title.length() == 0) {
                                    share_title = getString(R.string.listening_to, ColorUtils.getAccentColorName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, share_title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected_item = playlist.getItem(position);
                        if (selected_item != null) {
                            selected_item.source.isLiveStream();
                            // The progress dialog's preparation reads pendingTrack and starts the
                            // lookup.
                            pendingTrack = selected_item;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected_item = playlist.getItem(position);
                        // Only downloadable items that aren't live streams are fetched. Without a
                        // bound cache service an intent starts the download instead; group 11 asks
                        // for autoplay, group 12 does not.
                        if (selected_item != null && selected_item.isDownloadable() && !selected_item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected_item.url, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", selected_item.url);
                                intent.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected_item = playlist.getItem(position);
                        if (selected_item != null && selected_item.isDownloadable() && !selected_item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected_item.url, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", selected_item.url);
                                intent.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected_item = playlist.getItem(position);
                        if (selected_item != null) {
                            audioCacheService.cancelDownload(selected_item.url);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // The pause is sent only when the row is the current track of the list the
                    // service is playing.
                    if (audioService != null && playlist != null) {
                        boolean is_current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (is_current_track) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean is_current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (is_current_track) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds a row: the current track seeks to 0 and its stored position is set to 0;
                // any other row only gets its stored position reset, which needs the cache
                // service. The rows are redrawn when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh_needed = false;
                        boolean is_current_track = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (is_current_track) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.urlAt(position), 0);
                            }
                            refresh_needed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.putInt(playlist.urlAt(position), 0);
                                refresh_needed = true;
                            }
                        }
                        if (refresh_needed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through an intent when the cache service
                // isn't bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selected_item = playlist.getItem(position);
                        if (selected_item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selected_item.url);
                            } else {
                                intent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", selected_item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and list, restores saved state, then picks the list source. An
     * expandable list is requested from the manager; a plain one is built from the resource arrays
     * and shown at once. When the manager is already busy, nothing new is started and the result
     * arrives by broadcast once onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio262339_activity_title);
        // Inflates the control bar into the stub; View.NO_ID lets the inflated root keep its own
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is wired only if the inflated layout contains it.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The accent color is resolved once; a value already set is kept.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }
        boolean restoringDialog;
        // restoringDialog is true when a lookup was pending or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringDialog = pendingTrack != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }
        refreshPending = false;
        // When the manager is idle, the list source is chosen afresh.
        if (!Audio262339_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio262339_track_types, R.array.Audio262339_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved list up to a day old (86400000 ms); while a
                // dialog is being restored the age limit is 0.
                loadPlaylist(!showingTrackInfo && !restoringDialog ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.key = "Audio262339/playlist_743972_698257_262339";
                Playlist.Builder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio262339_track_files,
                        R.array.Audio262339_track_titles, R.array.Audio262339_track_descriptions,
                        R.array.Audio262339_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // A fresh start during a load still needs the flags; after recreation they came from
            // the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio262339_track_types, R.array.Audio262339_track_files);
            }
            // An expansion already running keeps its spinner on the new instance.
            if (Audio262339_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }
        // Runs last, once the controls have been inflated, so the colors reach them.
        applyTheme(-1);
    }

    /**
     * Stores the first fully visible row (0 when none is) in this activity's preferences, where
     * refreshTrackList reads it back to restore the scroll, together with the playback state and
     * current index of the list.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = -1;
            int firstFullyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            firstVisibleIndex = (firstFullyVisibleIndex == RecyclerView.NO_POSITION) ? 0: firstFullyVisibleIndex;

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing; otherwise it asks whether the service's list isSameAs
     * this one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then scrolls to the saved row.
     * A pending play starts track 0 when the service is stopped, or paused on another list.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262339);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean is_current_playlist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !is_current_playlist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored preference always wins when the preferences are available. The fallback to the
     * playlist, then the service, then SEQUENTIAL applies only when getSharedPreferences returns
     * null. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String default_mode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String mode = sharedPrefs.getString("PLAYLIST_MODE", default_mode);
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as loadShuffleMode for the stored REPEAT_MODE, defaulting to OFF; an unknown
     * stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String default_mode = Playlist.RepeatMode.OFF.name();
            String mode = sharedPrefs.getString("REPEAT_MODE", default_mode);
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Collapses the refresh item's action view and drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Expands the refresh item's action view; before the menu exists the request is deferred, and
     * onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Lower-cases the type and adds a suffix: "Audio" gives "audio_event".
     */
    private static String getEventName() {
        String event_name = "Audio";
        event_name = event_name.toLowerCase() + "_event";
        return event_name;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Takes the RingtoneManager type that setTrackAsSound receives, not the 1 to 3 menu codes; a
     * type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int sound_type) {
        String name = null;
        switch (sound_type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound_type);
        }
        return name;
    }

    /**
     * False for null or for the url recorded in lastBadHtml; true for any other url.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid row, not a live stream, and a phone
     * for ringtones; each failure shows its own toast. The item, the list's folder and the
     * RingtoneManager type then go to SetRingtoneService, which reports back by broadcast.
     */
    private void setTrackAsSound(int index, int sound_type) {
        // The sound file can only be set while external storage is mounted.
        String message = "";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selected_item = null;
            if (playlist != null) {
                selected_item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selected_item != null) {
                    if (selected_item.source.isLiveStream()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound_type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularService() && sound_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_ITEM", selected_item);
                    intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_TYPE", sound_type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound_type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio262339_activity_title);
    }

    /**
     * Class names the base activity uses to find this screen's parent.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides whether the parent can be reached.
        return Audio262339.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds unless bound or a bind is in flight, then registers the three receivers. They are
     * created only when null, and onStop nulls them, so each start registers a fresh set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with player type 0 is the same request the play button sends.
            Intent intent = new Intent("com.mivorio.dev698257.app743972.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev698257.app743972.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev698257.app743972.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date at once when the service is already bound; otherwise
        // onServiceConnected does it.
        updateProgressBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving the scroll here covers leaving the screen for any reason.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * An expandable list is saved before unbinding unless its manager is busy. The cache task is
     * cancelled with interruption. Cached progress views are dropped so they are looked up again
     * after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved before unbinding, but not while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Audio262339_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // unbindService also applies to a bind still in flight, since bindService registers the
        // connection straight away.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The next updateProgressBar looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A lookup still running is cancelled so it doesn't deliver to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * After a restart an expandable list is refreshed from the manager's last status: EXPANDED
     * expands again and SAVED reloads with a day's age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio262339_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A backColor of -1 leaves the controls' background as it is. A textColor of -1 makes
     * applyTheme take the toolbar theme's foreground color.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor) {
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keys match the reads in onCreate. The scroll offset is stored only while the info dialog
     * shows; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is shown as an action only when shareMenuShown holds, else removed. The
     * refresh item is kept only when needRefreshAction holds, and a spinner deferred earlier
     * starts now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Options menu actions. Refresh stores the scroll and expands the list again. The two shuffle
     * items leave handled false, so after changing the mode they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String title = "";
                // With a track in the service, the now-playing text is used unless it is empty or
                // no_track, and a stream adds its url. Without one, the list's current item is
                // used. Empty text falls back to the accent color name.
                if (audioService != null && audioService.hasTrack()) {
                    String now_playing = audioService.getNowPlayingText();
                    if (now_playing != null && now_playing.length() > 0 && !now_playing.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, now_playing);
                    }
                    AudioItem currently_playing_item = audioService.getCurrentItem();
                    if (currently_playing_item != null && currently_playing_item.isStream()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currently_playing_item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorUtils.getAccentColorName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkedItemId;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItemId = R.id.shuffle_mode_off;
                } else {
                    checkedItemId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = submenu.findItem(checkedItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int checkedItemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = submenu.findItem(checkedItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the two managed dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog createdDialog = null;
        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                createdDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next showDialog builds and prepares it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated each time the dialog is built, replacing trackInfoView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                createdDialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, int which) {
                                // OK or cancel ends the info display, so it is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
        }
        if (createdDialog == null) {
            createdDialog = super.onCreateDialog(id);
        }
        return createdDialog;
    }

    /**
     * Runs each time a managed dialog is shown. The info dialog fills its fields; the progress
     * dialog starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Each field works the same way: non-empty text shows its heading, divider line
                // and text; empty or null hides all three.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll to previous position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so it runs after the dialog has been laid out; before
                                // that the ScrollView has no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                // Picks the lookup by source: a live stream is fetched over the network, an asset
                // is read through an AssetFileDescriptor, and anything else by FileInfoTask on its
                // url. Each result reaches a listener that shows the info dialog.
                AudioItem item = pendingTrack;
                if (item != null) {
                    // Check if the track is live
                    if (item.source.isLiveStream()) {
                        // A url already recorded as bad is not fetched again; the dialog shows
                        // with no stream data.
                        if (isNewHtml(item.url)) {
                            pendingTrack = item;
                            MetadataFetchTask.ResultListener listener = new Audio262339_StreamInfoListener(this, item);

                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        MetadataCallback listener = new Audio262339_TrackTagsCallback(this, item);

                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(listener);
                            infoTask = task;
                            try {
                                String file = item.url;
                                String folder = playlist.folder;
                                // Assets inside a playlist folder are opened by their folder path,
                                // e.g. folder "music" and url "a.mp3" give "music/a.mp3"; an empty
                                // folder uses the url alone.
                                if (folder != null && !"".equals(folder)) {
                                    file = folder + "/" + file;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Couldn't start task
                                infoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio262339_ShowTrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable () {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ends a stream lookup. Task and pending item are cleared at once; the dialog work is posted
     * to the main thread. An empty result leaves only the item title; otherwise the song title
     * follows after two line breaks, and the status text lists online state, listener counts,
     * peak, maximum and bitrate, one per line. Artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable () {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // The empty result is recognised by identity with ShoutcastInfo.empty().
                    if (result == null || result == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String line = System.getProperty("line.separator");
                        String shoutcast_title = result.getSongTitle();
                        if (shoutcast_title.length() > 0) {
                            trackInfoTitle = item.title + line + line + shoutcast_title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online, zero as offline.
                        trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + line
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + line
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // The steps of showTrackInfo that Audio262339_TrackTagsCallback and
    // Audio262339_ShowTrackInfoWithoutTags take on the main thread.

    /**
     * The lookup has ended: it is no longer cancelled with the progress dialog.
     */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /**
     * A newly shown info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing waits for track info any more, so a recreation does not start the lookup again.
     */
    void clearPendingItem() {
        pendingTrack = null;
    }

    /**
     * Reconciles the cache entries of the list's items with files on disk and the service's state
     * in the background, and redraws the rows when anything changed. The activity field must be
     * set before execute; the loop stops early once the task is cancelled.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Boolean> {

        Audio262339 activity;

        @Override
        protected final Boolean doInBackground(Object[] unused) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean caching_enabled = CacheSettings.isCachingEnabled();
                boolean auto_download = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean is_current_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item matches no row.
                    AudioItem current_item = is_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlist_length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlist_length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean is_current_item = item.matches(current_item);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cache_item = activity.audioCacheService.getItem(url);
                                // A cached flag survives only while caching is enabled and the
                                // file exists: for example, with caching on but the file deleted,
                                // the flag is cleared and a redraw follows.
                                if (cache_item.cached && !(caching_enabled && activity.isCachedFileExisting(url))) {
                                    activity.audioCacheService.putBoolean(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cache_status = cache_item.state;
                                // With auto download on, QUEUED entries are downloaded. Otherwise
                                // a row marked PLAYING or STREAMING that isn't the service's
                                // current item is reset to STOPPED.
                                if (auto_download && cache_status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                } else if ((cache_status == CacheItem.CacheState.PLAYING || cache_status == CacheItem.CacheState.STREAMING)
                                        && (!is_current_playlist || !is_current_item)) {
                                    activity.audioCacheService.putType(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. These branches mark a change on
                            // each run while the item is playing or paused.
                            if (is_current_playlist && is_current_item) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.putType(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.putType(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.putType(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked.
                    int playlist_length = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlist_length && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).cached
                                    && !(caching_enabled && activity.isCachedFileExisting(url))) {
                                activity.audioCacheService.putBoolean(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean result) {
            // Nothing is redrawn after a cancel; the result is never null here.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Receives the service's broadcasts and ignores all of them while the service plays another
     * list. STATE_CHANGED parses the state with valueOf, which throws on an unknown name, updates
     * the controls for it and then redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED".equals(action)) {
                String new_state = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.STATE");
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(new_state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the whole bar, which also restarts the progress chain.
                        updateProgressBar();
                        updatePlayPauseVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Stopped zeroes the progress, shows the play button and blanks the title
                        // unless it already reads no_track.
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Moves the bar and time to the reported position, 0 when the extra is
                    // missing.
                    int seek_position = intent.getIntExtra("com.mivorio.dev698257.app743972.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_position);
                    setCurrentTime(formatTime(seek_position));
                }
            } else if ("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String new_title = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While stopped, new text is blanked
                // unless the title already reads no_track, so a stopped player shows no stale
                // track.
                if (new_title == null || new_title.length() == 0) {
                    new_title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        new_title = "";
                    }
                }
                setTrackTitle(new_title);
            } else if (!"com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev698257.app743972.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED leads to no action here.
                String error_message = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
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

    /**
     * Receives the manager's results. A loaded list takes the stored modes, is handed to the
     * service, shown, saved and re-selected for the service when it was current;
     * PLAYLIST_NOT_LOADED falls back to a full expansion. An expanded list is handled the same way
     * without a save.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list, before it is replaced: the service counts as
                // current when it has no list or the same one.
                boolean is_current_playlist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist new_playlist = Audio262339_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    // The stored modes win over those in the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    savePlaylist();
                    if (is_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateProgressBar();
                    // A paused service playing this list restarts the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean is_current_playlist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist new_playlist = Audio262339_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (is_current_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev698257.app743972.Audio262339.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS");
                if (status != null)  {
                    // valueOf throws on a status that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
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
}
