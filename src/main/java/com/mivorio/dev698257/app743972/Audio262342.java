/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with an AudioCacheService (reached through cacheConnection) supplying download and
 * cache state for each track. The playlist is either built straight from resource arrays in
 * onCreate or, when Playlist.isExpandable says so, loaded or expanded by the started service
 * Audio262342_PlaylistManager. That service hands the result back through its static current
 * playlist plus a broadcast caught by PlaylistManagerReceiver. Player events arrive as broadcasts
 * in AudioServiceReceiver, which drives the seek bar, time texts, title and play/pause buttons,
 * while shuffle and repeat modes are kept in shared preferences and pushed to both this activity's
 * playlist and the service's. The context menu sets a track as ringtone, notification or alarm
 * sound after the write-settings and storage permission steps, shares track text, opens a
 * track-info dialog and manages cache entries.
 */
package com.mivorio.dev698257.app743972;

import android.Manifest;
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

public class Audio262342 extends MivorioActivity implements View.OnClickListener, com.mivorio.dev698257.app743972.AudioListAdapter.OnItemClickListener, com.mivorio.dev698257.app743972.AudioListAdapter.ContextMenuCreator {
	/**
	 * Name of the shared-preferences file that holds the shuffle and repeat modes. It is read by
	 * getShuffleMode/getRepeatMode and written by setShuffleMode/setRepeatMode, so the chosen
	 * modes outlive this activity instance.
	 */
	private static final String PLAYLIST_PREFS = "com.mivorio.dev698257.app743972.AudioActivity";
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys live in the activity-private preferences from getPreferences, not in
	 * PLAYLIST_PREFS. savePosition writes all three, and refreshPlaylistView reads back only
	 * KEY_LIST_INDEX to restore the scroll position.
	 */
	private static final String KEY_LIST_INDEX = "listIndex";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Same file name is sent to the playlist manager for load, save and expand, so a saved
	 * playlist is the one a later load finds.
	 */
	private static final String FILENAME_STORED_PLAYLIST = "Audio262342_playlist.json";

	/**
	 * Ids for the managed dialogs. DIALOG_TASK_PROGRESS is shown first, and its onPrepareDialog
	 * branch starts the metadata fetch; DIALOG_TRACK_INFO is shown from showTrackInfo once the
	 * data is ready.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TASK_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume a
	 * pending sound-setting request.
	 */
	private static final int REQUEST_MODIFY_SETTINGS = 50;

	/**
	 * Each code is both the runtime-permission request code and the sound kind:
	 * setSoundWithPermission and onRequestPermissionsResult map 1 to TYPE_RINGTONE, 2 to
	 * TYPE_NOTIFICATION and 3 to TYPE_ALARM.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Context-menu group ids pick the action in onContextItemSelected, while the menu item id
	 * carries the playlist position the action applies to.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACKINFO = 6;
	private static final int MENU_GROUP_RESUME_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_CLEAR_CACHE = 19;

	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset of its scroll view while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info text, saved and restored across recreation and applied by
	 * a posted scrollTo; showTrackInfo and resetTrackInfoScroll set it back to 0 for new data.
	 */
	int trackInfoScrollY;
	/**
	 * Texts the track-info dialog shows. They are written by showTrackInfo or its helper
	 * callbacks, saved in onSaveInstanceState and restored in onCreate, so a recreated activity
	 * can rebuild the open dialog without fetching again; an empty or null value hides that
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
	 * when the fetch ends or is cancelled; it is also saved as a Parcelable, so after recreation
	 * the progress dialog's onPrepareDialog starts the fetch again for it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * nulled once the result is handled.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a track url in isDifferentBadHtml: a live stream whose url equals this value
	 * skips the network fetch and is shown with empty stream info. Volatile, and saved and
	 * restored with the instance state.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the resource playlist must go through the playlist manager; gates saving in onStop
	 * and the reload or re-expand checks in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or refreshPlaylistView starts playback at track 0 and
	 * then clears it; onCreate always starts it as false.
	 */
	private boolean refreshPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-animation request made before onCreateOptionsMenu created the refresh
	 * item; onCreateOptionsMenu replays it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be on screen; cleared by its OK button or cancel, so
	 * saved state only reopens a dialog the user has not closed.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It may be replaced by the service's own instance when the two are
	 * the same playlist, or by the playlist manager's result after a load or expand.
	 */
	private Playlist playlist;
	private CacheStore cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not read yet; onCreate fills it from the theme accent, and the share fallbacks put
	 * its name into the message.
	 */
	int defaultAccentColor = -1;
	/**
	 * Both carry a sound-setting request across the write-settings screen and the runtime
	 * permission dialog; -1 means none pending, and every ending path (grant, refusal, cancel)
	 * resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the player controls, computed by applyThemeColors; the shuffle and repeat icons
	 * use activeColor when their mode is on and inactiveColor when off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBindRequested marks a
	 * bindService call still waiting for it. onStart binds only when both are false, and onStop
	 * unbinds when either is set, so a bind that never connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;
	/**
	 * Blink phase: the value applied on the next blink step before it is flipped.
	 */
	private boolean timeVisible = false;
	/**
	 * Created during construction on the main thread, so posted runnables run there; used to
	 * remove and show dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * On connect, takes the service instance from the binder and reconciles playlists. On
	 * disconnect only the flag is cleared; audioService itself stays set until onDestroy.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes the binder returned by AudioService is a ServiceBinder holding a
			// serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// audioService is now set, so the seek bar, time texts and buttons can be filled from
			// the service.
			updateSeekBar();
			// If the service is paused on this activity's playlist, the current-time text starts
			// blinking to show the pause.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying()) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			// Handover rule: if the service already holds a non-empty playlist that isSameAs ours,
			// our field switches to the service's instance so the current index and state match;
			// if the service has no playlist or an empty one, it gets ours; a different non-empty
			// service playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A play request deferred until the service was connected is carried out now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// Icons are set from the stored modes, which may differ from the defaults used before
			// the service was connected.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Once connected, the cache service is switched to this activity's own cache file, so
			// the cache lookups in this class go to that file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio262342_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheSession is dropped with the connection.
			cacheSession = null;
		}
	};

	// Toggles the visibility of the current time text
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// With timeVisible false the text is hidden; the flag is then flipped, so consecutive
			// runs alternate hidden, visible, hidden.
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int defaultControlColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(defaultControlColor);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio262342_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the "material" parent can be reached from this
		// activity.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio262342_activity_title);
		
		// The controls start as a ViewStub under the id music_controls. With
		// setInflatedId(View.NO_ID) the inflated root keeps the id from its own layout instead of
		// taking one from the stub; if inflation returns null the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
	        if (stub.inflate() == null) {
	        	stub.setVisibility(View.GONE);
	        }
		}
		
		// Each button is looked up only if not cached yet, and all of them route to onClick, which
		// switches on the view id.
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
		
		// Get the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// Setting this value can boost performance of the list if its size is fixed
		recyclerView.setHasFixedSize(true);
		
		// Use a LinearLayoutManager (although others can be used)
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The accent colour is read only once per instance, because -1 marks it as unset.
		if (defaultAccentColor == -1) {
			defaultAccentColor = ColorUtils.getAccentColor(this);
		}
		
		// Becomes true when a fetch was pending or the info dialog was open; it chooses the
		// maximum age used for loading the stored playlist below.
		boolean haveTrackInfoData = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				haveTrackInfoData = true;
			}
			haveTrackInfoData = haveTrackInfoData || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title is shown at once, so the title survives rotation before the service
			// connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Any deferred play is dropped on each create, whether or not state was saved.
		refreshPending = false;
		
		// When the manager is idle, the playlist is loaded or built here. When it is still loading
		// or expanding, its result will arrive through PlaylistManagerReceiver, so only the flags
		// are set and a running expand gets its refresh animation back.
		if (Audio262342_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio262342_track_types, R.array.Audio262342_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				// Stored playlists up to 24 hours old are accepted. When the
				// track-info dialog is being restored, 0 is passed instead of that limit.
				loadPlaylist(showingTrackInfo || haveTrackInfoData ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				// The same key is set in expandPlaylist, so a directly built playlist and an
				// expanded one are created under one key.
				builder.key = "Audio262342/playlist_743972_698257_262342";
				Playlist.Builder resourceBuilder = builder.withResources(this, R.array.Audio262342_track_files, R.array.Audio262342_track_titles, R.array.Audio262342_track_descriptions, R.array.Audio262342_track_types);
				// The built playlist takes its shuffle and repeat modes from the stored
				// preferences.
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				playlist = resourceBuilder.build();
				
				// Populate the list with the app resources
				refreshPlaylistView();
			}
		} else {
			// On a fresh start the flags are computed here; after recreation they already came
			// from the saved bundle.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio262342_track_types, R.array.Audio262342_track_files);
				playlistExpandable = needRefreshAction;
			}
			if ((Audio262342_PlaylistManager.isExpanding(this)) == true) {
				startRefreshAnimation();
			}
		}
		
		// Adjust the volume with the hardware controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// banner ad
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// Rotation is stored when the display can be read; otherwise lastRotation stays -1.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors use the theme's foreground colour; onToolbarSwatchReady may
		// recolour the controls later.
		applyThemeColors(-1);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Below API 23 (M) the write-settings permission is granted at install time, so true is
	 * returned; from M on the user's per-app toggle from Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			? (Settings.System.canWrite(this))
			: true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saving the pending item lets a recreated progress dialog restart the fetch for the same
		// track.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate restores 0 by default.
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
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists go through the manager. If it finished an expand while the
		// activity was stopped, an expand is requested again; if it has saved a playlist, the
		// stored copy is loaded with the 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			// Check whether the playlist has been expanded
			PlaylistStatus status = Audio262342_PlaylistManager.getStatus(this);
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
        
        // The player type is re-read on each start so a setting changed elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);
        
		// Binds only when not bound and no bind is pending, so repeated onStart calls never stack
		// bindings; the intent always carries player type 0.
		if (serviceBound == !true && serviceBindRequested == !true) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev698257.app743972.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so registration and unregistration stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev698257.app743972.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringFilter = new IntentFilter("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET");
			ringFilter.addAction("com.mivorio.dev698257.app743972.SetRingtoneService.ERROR");
			ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter plFilter = new IntentFilter("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plFilter.addAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plFilter.addAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plFilter.addAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plFilter.addAction("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.ERROR");
			plFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, plFilter);
			}
		}
		
		// Runs before the service connects as well; with audioService null it only disables the
		// seek bar, and the connection callback updates it again.
		updateSeekBar();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position, playback state and current index go to preferences every time the
		// activity leaves the foreground.
		savePosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
			// The playlist is saved on stop unless the manager is already saving or expanding,
			// which would save it anyway.
			if (playlistExpandable && Audio262342_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
			
			// The cache-status task is cancelled so it does not run its result against a stopped
			// activity.
			if (cacheStatusTask != null) {
				cacheStatusTask.cancel(true);
				cacheStatusTask = null;
			}
			// Unbinds even if the connection never arrived, then clears both flags so the next
			// onStart binds again.
			if (serviceBound || serviceBindRequested) {
				unbindService(playerConnection);
				serviceBound = false;
				serviceBindRequested = false;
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
			
			// Clearing these cached views forces fresh lookups; a null titleView also makes the
			// next updateSeekBar reload the title from the service.
			titleView = null;
			seekBar = null;
			stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// The pending item is dropped here, while onSaveInstanceState has already stored it for a
		// recreated instance.
		pendingTrackInfoItem = null;
		audioService = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if writing is now allowed and a request is
		// pending, it continues to the storage-permission step; otherwise the pending request is
		// dropped.
		switch (requestCode) {
		case REQUEST_MODIFY_SETTINGS:
			{
				if (canWriteSettings() == true) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * First step of setting a sound when writing system settings is not allowed: the request is
	 * stored, and OK opens the system screen for this app. Its result comes back to
	 * onActivityResult under REQUEST_MODIFY_SETTINGS, while any other button or cancelling clears
	 * the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI is a literal and picks which app's write-settings page
						// the system opens.
						intent.setData(Uri.parse("package:com.mivorio.dev698257.app743972"));
						startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons get the same click listener, which tells them apart by the which argument;
		// cancelling goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each granted sound code runs setAsSound for the stored track; the stored index is read
		// before the reset at the end of the method.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case PERMISSION_REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes handled by the
		// superclass, so a later result cannot reuse an old track index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Second step after write settings: WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
	 * dialog or a direct request follows, and the answer reaches onRequestPermissionsResult under
	 * the same code. If it is granted, the sound is set at once, for example code 3 gives
	 * setAsSound(trackIndex, TYPE_ALARM).
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
	                            case DialogInterface.BUTTON_POSITIVE:
									// The user selected the OK button so
									// continue
									ActivityCompat.requestPermissions(Audio262342.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
	                                break;
	                            case DialogInterface.BUTTON_NEGATIVE:
	                            default:
	                                pendingRequestCode = -1;
	                                pendingTrackIndex = -1;
	                                break;
	                            }
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case PERMISSION_REQUEST_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev698257.app743972.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Builds the "listening to" text. A titled item gives the title, then in brackets whichever of
	 * artist, album and year are non-empty, comma-separated: title "Intro", artist "Band", album
	 * "Live" gives "Intro (Band, Live)", and album alone gives "Intro (Live)". A stream then adds
	 * a space and its url. Without a title the url alone is used, and a null item formats an empty
	 * description.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackDescription = item.url;
				}
			} else {
				trackDescription = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					trackDescription += " (";
					if (haveArtist) {
						trackDescription += artist;
						if (haveAlbum) {
							trackDescription += ", ";
							trackDescription += album;
						}
						if (haveYear) {
							trackDescription += ", ";
							trackDescription += year;
						}
					} else if (haveAlbum) {
						trackDescription += album;
						if (haveYear) {
							trackDescription += ", ";
							trackDescription += year;
						}
					} else if (haveYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				if (item.isStream()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.url;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}
	
	@Override
	public final void createContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position) == true) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed == true && hasTelephony() == true) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed == true) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed == true) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed == true) {
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean didHandle;
		// The item id is the playlist position; -1 means it did not come from this menu and goes
		// to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed == true) {
					// Order for setting a sound: the system write-settings permission first
					// (through requestWriteSettingsPermission), then the storage permission in
					// setSoundWithPermission, then setAsSound.
					if (canWriteSettings() == true) {
						setSoundWithPermission(PERMISSION_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
					}
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed == true) {
					if (canWriteSettings() == true) {
						setSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed == true) {
					if (canWriteSettings() == true) {
						setSoundWithPermission(PERMISSION_REQUEST_ALARM, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
					}
				}
				break;
			case MENU_GROUP_SHARE:	// Share
				if (shareAllowed == true) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The share text is the same description used by the options-menu
							// share fallback.
							String shareText = describeTrack(audioItem);
							// With an empty text, sharing falls back to a message built from
							// ColorUtils.getAccentColorName.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ColorUtils.getAccentColorName(this, defaultAccentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Audio262342.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio262342.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case MENU_GROUP_TRACKINFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// The fetch is not started here: onPrepareDialog for DIALOG_TASK_PROGRESS
						// picks it up from pendingTrackInfoItem each time the dialog is prepared.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_TASK_PROGRESS);
					}
				}
				break;
			case MENU_GROUP_RESUME_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only downloadable, non-live tracks can be cached. A connected cache service
					// is called directly; otherwise the cache service is started with the url and
					// an AUTOPLAY extra of true, which here matches the third download argument.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Same as the resume case, but with the third argument and the AUTOPLAY
						// extra set to false.
						if (cacheService != null) {
							cacheService.download(audioItem.url, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.mivorio.dev698257.app743972.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case MENU_GROUP_CANCEL_CACHE:
				// Cancelling needs a connected cache service; there is no started-service fallback
				// for it.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case MENU_GROUP_PLAY:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_RESUME:
				playTrackAt(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the service's current track
					// on this same playlist; other rows are ignored.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case MENU_GROUP_RESTART:
				if (audioService != null && playlist != null) {
					boolean reset;
					// For the current track the service seeks to 0 and the cache int stored for
					// the url is zeroed; for any other track only that cache value is zeroed,
					// which needs a connected cache service. The list is redrawn only when
					// something was reset.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.putInt(playlist.urlAt(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.urlAt(position), 0);
						reset = true;
					} else {
						reset = false;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case MENU_GROUP_CLEAR_CACHE:
				// Deleting uses the connected cache service, or otherwise starts it with a DELETE
				// action for the url.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.url);
						} else {
							Intent intent = new Intent("com.mivorio.dev698257.app743972.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev698257.app743972.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Any handled group returns true, even when a flag or null check made the action a
			// no-op.
			didHandle = true;
		} else {
			didHandle = super.onContextItemSelected(item);
		}
		return didHandle;
	}
	
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		// Fills the info dialog from the trackInfo fields. Each section (artist, album, year,
		// stream statistics, description) shows its heading, divider and text only when its value
		// is non-empty and hides all three otherwise.
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				// Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				// Shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// only the description branch restores the scroll offset.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_TASK_PROGRESS) {
			// Starting point of the fetch. A live stream uses MetadataFetchTask unless its url
			// equals lastBad7Html, in which case empty stream info is shown at once; an asset is
			// read through MetadataLoader, and any other file through FileInfoTask with its url.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
	            if (item.source.isLiveStream()) {
					if (isDifferentBadHtml(item.url)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio262342_StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
	            } else {
					pendingTrackInfoItem = item;
					MetadataCallback listener = new Audio262342_TrackTagsCallback(this, item);
		            if (item.isAsset() == true) {
		            	MetadataLoader task = new MetadataLoader(listener);
		            	trackInfoTask = task;
		            	try {
		            		String url = item.url;
		            		String folder = playlist.folder;
		            		// Asset path: folder "tracks" and url "a.mp3" give "tracks/a.mp3"; a
		            		// null or empty folder leaves just "a.mp3".
		            		String path = folder != null && !"".equals(folder)
		            							? folder + "/" + url
		            							: url;
					        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// dialog is shown from the playlist fields alone, posted to the main
							// thread.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio262342_ShowTrackInfoWithoutTags(this, item));
							}
						}
		            } else {
		            	FileInfoTask task = new FileInfoTask(listener);
		            	trackInfoTask = task;
						task.execute(new String[] { item.url });
		            }
				}
			} else {
				// Nothing to fetch, so the progress dialog is removed in a posted runnable that
				// runs after this prepare call has returned.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_TASK_PROGRESS);
						}
					});
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case DIALOG_TASK_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Cancelling stops the fetch and forgets the item only while a task is running;
				// with no task the cancel callback changes nothing.
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_TASK_PROGRESS);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}
	
	/**
	 * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
	 * or stopped; false while either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) == true);
	}
	
	/**
	 * Can be called from any thread: the fetch state is cleared at once, and all dialog work is
	 * posted to the handler. Stream data gives the title followed by two line separators and the
	 * song title, plus lines for online or offline (status non-zero means online), listeners,
	 * peak, maximum and bitrate. Artist, album and year are emptied so those sections hide, and
	 * the scroll offset starts at 0.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_TASK_PROGRESS);
					// An info object identical to ShoutcastInfo.empty() is handled like null: the
					// plain title and an empty statistics section.
					if (info != null && info != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						String metadataDesc = "";
			            if (info.status != 0) {
			                metadataDesc += getString(R.string.metadata_status_online) + newline;
			            } else {
			                metadataDesc += getString(R.string.metadata_status_offline) + newline;
			            }
			            metadataDesc += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
			            metadataDesc += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
			            metadataDesc += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
			            metadataDesc += getString(R.string.metadata_bitrate, info.bitrate);
			            trackInfoShoutcast = metadataDesc;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist
					trackInfoArtist = "";
					
					// Album
					trackInfoAlbum = "";
					
					// Year
					trackInfoYear = "";
					
					// Description
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					// The flag is set before showDialog, so saved state during the dialog records
					// it as open.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentBadHtml(item.url);
				}
			});
		}
	}

	// The steps of showTrackInfo that Audio262342_TrackTagsCallback and
	// Audio262342_ShowTrackInfoWithoutTags take on the main thread.

	/**
	 * The fetch has ended: it is no longer cancelled with the progress dialog.
	 */
	void clearTrackInfoTask() {
		// Clearing the task also means cancelling the progress dialog no longer affects the
		// finished fetch.
		trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		// 0 makes the next prepared info dialog open at its top.
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing waits for track info any more, so saved state will not restart a finished fetch.
	 */
	void clearPendingItem() {
		pendingTrackInfoItem = null;
	}
	
	/**
	 * False for a null url. While lastBad7Html is null, every non-null url counts as different and
	 * gets a network fetch.
	 */
	private boolean isDifferentBadHtml(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	private boolean isCachedFileExisting(String url) {
		// The cache value for a url is used as a file path, so the check fails when the cache
		// service is not connected, the url is empty or the file is gone.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getValue(url)).exists();
	}

	private void savePlaylist() {
		// The playlist does not travel in the intent: it is handed over through the manager's
		// static current playlist, set before the service is started.
		Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.SAVE", null, this, Audio262342_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", FILENAME_STORED_PLAYLIST);
		Audio262342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * The first call creates the adapter, with this activity as click listener and menu creator;
	 * later calls only give the adapter the new playlist. The saved top row is then scrolled to,
	 * and a deferred play request is handled.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio262342));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int topIndex = prefs.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||: playback of track 0 starts when the service is
				// stopped, or when it is paused on a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}
	
	private void savePosition() {
		if (layoutManager != null) {
			// Save our position and playback status
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION) {
				topIndex = 0;
			}
			// Save positions in shared preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, topIndex);
					if (playlist != null) {
						// Playback state name and current index are written with the scroll row;
						// commit writes synchronously.
						editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item stays only when showShareAction is true. The refresh item stays only when
		// needRefreshAction is true, and its reference is kept so the refresh animation can expand
		// and collapse it.
		if (showShareAction == true) {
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
		if (needRefreshAction == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays an animation requested before the menu existed, as recorded in
			// startProgressWhenReady.
			if (startProgressWhenReady == true) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked shuffle and repeat entries always match
		// the stored modes.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				int modeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem item = shuffleSubMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int modeId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					modeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeId = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = repeatSubMenu.findItem(modeId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didHandle = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is stored before the expand replaces the playlist, so
			// refreshPlaylistView can scroll back to it.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			didHandle = true;
			break;
		case R.id.goto_current_track:	// Find current track
			Toast.makeText(Audio262342.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			didHandle = true;
			break;
		case R.id.share:						// Share
			String message = "";
			// Message order: the service's now-playing text (unless it is the no_track text) plus
			// the url for a stream; else the description of the playlist's current track; else a
			// message built from the accent colour name.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.url;
				}
			} else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ColorUtils.getAccentColorName(this, defaultAccentColor));
			}
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			didHandle = true;
			break;
		case R.id.stop:							// Stop
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			didHandle = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat choices count as handled only when a playlist exists; otherwise the
			// superclass gets the item.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				didHandle = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				didHandle = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				didHandle = true;
			}
			break;
		case R.id.shuffle_mode_on:
			// The shuffle cases leave didHandle false, so the superclass also receives these items
			// after the mode is changed.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		return didHandle
					 ? didHandle
					 : super.onOptionsItemSelected(item);
	}
	
	/**
	 * The index is always stored in our playlist first. Playback starts only when the adapter has
	 * an item at that index and the service is connected; otherwise only the selection changes.
	 * The service receives our playlist, then a play intent with the track index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
							 ? adapter.getItem(index)
							 : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes the next updateSeekBar pull the new now-playing text from
			// the service.
			titleView = null;
			// If the service was not bound, the same play intent is used to bind, and
			// onServiceConnected later fills the seek bar.
			if (serviceBound == false) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for a ringtone a telephony-capable device. Each failure shows its own toast; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)
													? playlist.getItem(trackIndex)
													: null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(Audio262342.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio262342.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio262342.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio262342.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio262342.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
	private static String getEventName() {
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * If the refresh item exists its action view is expanded; otherwise the request is remembered
	 * until onCreateOptionsMenu can replay it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The remembered request is cleared even when there is no item to collapse, so a finished
		// expand is not replayed later.
		startProgressWhenReady = false;
	}
	
	/**
	 * Asks the manager to load the stored playlist, with the maximum age passed as is; the answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.LOAD", null, this, Audio262342_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", FILENAME_STORED_PLAYLIST);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The manager gets an empty template playlist (key, modes, class name) through its static
	 * current playlist, plus the resource array ids and file name in the intent, and saves the
	 * result after expanding. The refresh animation runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio262342_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio262342/playlist_743972_698257_262342";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio262342_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262342_track_files);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262342_track_titles);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262342_track_descriptions);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262342_track_types);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", FILENAME_STORED_PLAYLIST);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	private void applyThemeColors(int accentColor) {
		// -1 selects the foreground colour of the toolbar theme; if that theme attribute is
		// missing (id 0), activeColor keeps its previous value.
		if (accentColor == -1) {
			// Get the correct coloring for the theme and toolbar background
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeResId));
			}
		} else {
			activeColor = accentColor;
		}
		
		// inactiveColor equals activeColor unless the toolbar theme supplies a secondary colour
		// derived from it.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch to the active tint when their mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}
	
	/**
	 * The seek bar is looked up again on each call, since onStop clears it. It is enabled only
	 * while the service holds our playlist; with a track loaded it takes the duration as its
	 * maximum and shows position and total time, each falling back to "0:00" when the service
	 * reports -1.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
			
					// While playing, progressUpdater runs after 1000 ms and then keeps posting
					// itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
					// A user drag moves playback only while the service still holds our playlist,
					// but the time text follows the drag in every case.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								//	If the selected item isn't currently playing, don't actually seek
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Polls the service once a second and stops re-posting itself as soon as the service is no
	 * longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
		        if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Views are looked up lazily and cached; a missing view makes the update a no-op.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTrackTitleText(String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState still keeps
		// the last title.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of the two buttons is visible: pause only while playing on our own playlist,
		// play otherwise.
		boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylistPlaying == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylistPlaying == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Hands a newly loaded or expanded playlist to the service. If the service holds a playlist
	 * that does not match ours but isSameAs the new one, the service's current track is kept
	 * selected in the new playlist; if it isSameAs neither, the method returns without changes.
	 * The service's playback state is copied into the new playlist before the handover.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// At both call sites the playlist field has just been set to newPlaylist, so this
				// compares the service's playlist with the new one.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist: its index is
					// kept where the new playlist has that track there, else the track is looked up
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is kept only when the new playlist has the same item
					// there. Otherwise the current item is searched by item, then by url: a track
					// at index 4 in the service's playlist that sits at index 2 in the new one
					// gives index 2.
					if (position == -1 || !AudioItem.areSame(newPlaylist.getItem(position), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							position = -1;
						}
					}
					// An index that is still -1 leaves the new playlist's selection unchanged.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to SEQUENTIAL; valueOf throws for a name that is not a
			// ShuffleMode constant. The fallbacks below are used only when there is no preferences
			// object.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to OFF; valueOf throws for a name that is not a RepeatMode
			// constant.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Our playlist is shuffled whenever SHUFFLE is chosen. The service's playlist is shuffled only
	 * when ours is missing or its order differs from ours, so a playlist instance the two share is
	 * not shuffled a second time. The mode is then stored and an optional toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * The mode goes to the service, our playlist, the icon and the stored preferences, in that
	 * order; an empty or null toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// SHUFFLE only changes the tint and keeps the current drawable.
			case SHUFFLE:
				indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain
				// repeat drawable, tinted active or inactive.
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// A single Toast is reused, so quick toggles replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// With no TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE, as on
		// devices without phone hardware, gives false.
		return tm == null ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Brings the cache entries for every playlist url in line with the player. It runs in
	 * doInBackground, so it only reads the activity's fields and never touches views. A cached
	 * flag is cleared when caching is off or the cached file is gone. QUEUED items are queued
	 * again when auto-queue is on, but only if they are downloadable and not live. Items left
	 * marked PLAYING or STREAMING are reset to STOPPED unless they are the track the service is
	 * on. The current track gets STREAMING, PLAYING or PAUSED from the service.
	 */
	final class CacheStatusTask extends AsyncTask {
		Audio262342 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean updated;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CacheSettings.isCachingEnabled();
				boolean queueAll = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is compared instead,
					// so no row counts as the current one.
					AudioItem currentItem = sameList
													? activity.audioService.getCurrentItem()
													: AudioItem.empty();
					int count = activity.playlist.size();
					updated = false;
					// Each pass checks isCancelled, so a cancel from onStop ends the loop early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean sameItem = item.matches(currentItem);
							// If the cache contains the item, update its cache status
							if (activity.cacheService.contains(url) == true) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A cached flag stays only while caching is enabled and the cached
								// file still exists.
								if (cacheItem.cached && !(cachingEnabled && activity.isCachedFileExisting(url))) {
									activity.cacheService.putBoolean(url, false);
									updated = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (queueAll == true && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameItem)) {
									// The item is marked as playing but isn't the current track, so reset its state to "stopped"
									activity.cacheService.putType(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it as it was.
							if (sameList == true && sameItem == true) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming() == true) {
										activity.cacheService.putType(url, CacheItem.CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.putType(url, CacheItem.CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused() == true) {
									activity.cacheService.putType(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the cached flags can be reconciled. Play
					// states are left as they are.
					int count = activity.playlist.size();
					updated = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).cached
									&& !(cachingEnabled && activity.isCachedFileExisting(url))) {
								activity.cacheService.putBoolean(url, false);
								updated = true;
							}
						}
					}
				}
			} else {
				updated = false;
			}
			// The flag is boxed because this raw AsyncTask passes results as Object.
			return new Boolean(updated);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object returnValue) {
			Boolean updated = (Boolean) returnValue;
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if (isCancelled() == false && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				// Play hands our playlist to the service and starts at its current index, or index
				// 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = playlist != null
									  ? playlist.getCurrentIndex()
									  : 0;
					intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				// While the service holds our playlist, prev and next are sent to the service;
				// otherwise only our playlist's selection moves and the list is redrawn, without
				// starting playback.
				if (isCurrentPlaylistPlaying() == true) {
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
				break;
			case R.id.next:
				if (isCurrentPlaylistPlaying() == true) {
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
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				break;
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: true when the service is
				// connected and has no playlist or one that isSameAs the old playlist, so it gets
				// the new one below.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist recalledPlaylist = Audio262342_PlaylistManager.getCurrentPlaylist();
				if (recalledPlaylist != null) {
					// The manager's playlist is adopted with modes from preferences, synchronised
					// into the service and shown in the list; it is then saved again through the
					// manager.
					playlist = recalledPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playing == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// After a load, a paused service on this playlist makes the time text blink
					// again, as in onServiceConnected.
					if (audioService != null && isCurrentPlaylistPlaying() == true
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable stored playlist, so the resource playlist is expanded instead.
				expandPlaylist();
			} else if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist recalledPlaylist = Audio262342_PlaylistManager.getCurrentPlaylist();
				if (recalledPlaylist != null) {
					playlist = recalledPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh animation stops even when the manager had no playlist to hand back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev698257.app743972.Audio262342.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
					// UI, by stopping the refresh animation.
					switch (PlaylistStatus.valueOf(statusString)) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}	
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// All player broadcasts are ignored unless the service holds this activity's playlist.
			if (isCurrentPlaylistPlaying() == true) {
				if ("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.STATE");
					intent.getIntExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
					// valueOf throws when the state extra is missing or unknown. Playing reruns
					// updateSeekBar, which also restarts the once-a-second polling.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
					    if (audioService != null) {
			                setTrackTitleText(audioService.getNowPlayingText());
			    		}
						updatePlayPauseButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							// blinkHelper is stopped for Preparing, Stopped and Playing and
							// started only for Paused. The time text is then made visible so a
							// stopped blink does not leave it hidden.
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkHelper != null && currentTimeView != null) {
							blinkHelper.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					default:
						break;
					}
					// Every state change redraws the list so each row's play state follows the
					// service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The pushed position defaults to 0 when the extra is missing.
						int position = intent.getIntExtra("com.mivorio.dev698257.app743972.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no_track text. While the service is
					// stopped and the title is not already no_track, a new non-empty text is
					// blanked, keeping the title empty after a stop.
					if (title != null && title.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitleText(title);
				} else if ("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev698257.app743972.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.ERROR_MESSAGE");
					// A non-null error message replaces the title.
					if (errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}
		}
	}
}
