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

public class Audio262355 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ContextMenuCreator {

	private static boolean debugEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Background colour reported by onToolbarSwatchReady, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in the instance state and compared against the no_track placeholder by
	 * AudioServiceReceiver.
	 */
	private String statusText;
	/**
	 * Set when serviceConnection connects and cleared only in onDestroy; nearly every method
	 * checks it for null because the binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; while it is null, download and delete requests go to
	 * AudioCacheService through startService intents instead of direct calls.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop so it does not touch the list after the screen is stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Root view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the contents of the track info dialog; fillTrackInfo or
	 * TrackInfoCallback sets them, onSaveInstanceState stores them and onCreate restores them so
	 * the dialog can be shown again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being looked up; it is set before showDialog(3), read by
	 * onPrepareDialog to start the lookup, and saved as "GettingTrackInfo" so a recreation knows a
	 * lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose status lookup returned nothing; hasNewLastBad compares
	 * against it. Being volatile, a write on one thread is seen by reads on others.
	 */
	volatile String lastBad7Html;
	/**
	 * True when the playlist is built by Audio262355_PlaylistManager; then onStop saves the list
	 * and onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or service connection starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it otherwise.
	 */
	private boolean needRefresh;
	/**
	 * True while the track info dialog is on screen; both of its close paths clear it, and it is
	 * saved so the dialog state survives recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStore cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not read yet; onCreate fills it from ColorUtils.getAccentColor, and the share text
	 * falls back to the name of this colour.
	 */
	int themeAccent = -1;
	/**
	 * Ringtone request kept across the permission steps: the type is the context menu group (1
	 * ringtone, 2 notification, 3 alarm) and the value is the playlist row. -1 in either means
	 * nothing is waiting.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestValue = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls: primary for buttons, title and times, secondary for inactive shuffle
	 * and repeat indicators. applyToolbarColors replaces both.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound is true only while connected; bindRequested is true from bindService until
	 * onStop, so onStart and playTrackAt never bind twice while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the matching context menu entries and their handling in
	 * onContextItemSelected; they start false.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareAsAction = false;
	/**
	 * Phase of the paused-time blink: the next tick shows the time when true and hides it when
	 * false.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * where views may be touched.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// On connect, takes the service out of the binder, refreshes the seek bar, starts blinking
		// if the service is paused on this screen's playlist, then reconciles the two playlists
		// without starting playback and repaints the mode indicators.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already holds the same list: adopt its object so the rows show
					// the service's current index and state.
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
					// The service holds nothing or an empty list: it receives this screen's list,
					// starting from position 0 and not playing automatically.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A track 0 start that waited for the service runs now.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Each connection switches the cache service to this screen's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchCache("Audio262355_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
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
	 * Polls the service once a second while it plays, moving the seek bar and current time; it
	 * reposts itself on the seek bar and the chain ends as soon as the service is not playing,
	 * until updateSeekBar posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position yet, so the time reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio262355.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a row: the title plus any of artist, album and year in brackets,
	 * then the URL for streams, all placed into R.string.listening_to. Example: title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". With no title the URL alone is
	 * used, or an empty string, and a null item gives an empty string too.
	 */
	private String buildTrackTitle(AudioItem audioItem) {
		String trackTitle;
		if (audioItem != null) {
			trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				// Only the present parts are joined with ", ", so an album alone gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle = trackTitle + " (";
					if (hasArtist) {
						trackTitle = trackTitle + trackArtist;
						if (hasAlbum) {
							trackTitle = trackTitle + ", " + trackAlbum;
						}

						if (hasYear) {
							trackTitle = trackTitle + ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle = trackTitle + trackAlbum;
						if (hasYear) {
							trackTitle = trackTitle + ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle = trackTitle + trackYear;
					}

					trackTitle = trackTitle + ")";
				}

				// Streams also carry their URL after a space.
				if (audioItem.isStream()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}

					trackTitle = trackTitle + audioItem.url;
				}
			} else {
				String uri = audioItem.url;
				if (uri != null && uri.length() > 0) {
					trackTitle = audioItem.url;
				} else {
					trackTitle = "";
				}
			}
		} else {
			trackTitle = "";
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Records the request, then makes sure the storage permission is held: with it the ringtone
	 * service starts at once, without it either a rationale dialog comes first or the system
	 * request is made directly. The request code is the type, so onRequestPermissionsResult knows
	 * which sound to set.
	 */
	private void requestStoragePermission(int requestType, int pendingValue) {
		this.pendingRequestType = requestType;
		this.pendingRequestValue = pendingValue;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both buttons share this listener, so the switch on which tells
								// them apart.
								switch (which) {
									// Negative, or any other way out, drops the pending request.
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingRequestValue = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										// The system answer arrives in onRequestPermissionsResult
										// with the pending type as request code.
										ActivityCompat.requestPermissions(Audio262355.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestType);
										break;
									default:
										pendingRequestType = -1;
										pendingRequestValue = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingRequestValue = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			}
		} else {
			// Already granted: types 1 to 3 map to the three RingtoneManager targets; any other
			// type does nothing.
			switch (requestType) {
				case 1:
					startSetRingtone(pendingValue, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(pendingValue, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(pendingValue, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// The request is finished, so nothing stays pending.
			this.pendingRequestType = -1;
			this.pendingRequestValue = -1;
		}
	}

	/**
	 * Asks Audio262355_PlaylistManager to load the saved JSON playlist no older than maxAge; the
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the
	 * latter leads to expandPlaylist. onCreate passes one day normally and 0 while track info is
	 * being restored.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.action.LOAD", null, this, Audio262355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262355_playlist.json");
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * Fills the dialog fields for a live stream. A non-empty info, compared by reference with
	 * ShoutcastInfo.empty(), adds the current song after a blank line and builds a status block of
	 * online state, current and unique listeners, peak, maximum and bitrate, one per line. Artist,
	 * album and year are blanked so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The task and pending item are cleared at once on the calling thread; the dialog work is
	 * posted to the main thread, where the progress dialog (3) is removed and the info dialog (2)
	 * shown from the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewLastBad(item.url);
				}
			});
		}
	}

	// The steps of showTrackInfo that the lookup callbacks (Audio262355_StreamInfoListener,
	// _TrackTagsCallback and _ShowTrackInfoWithoutTags) take on the main thread.
	static void showTrackInfo(Audio262355 outer, AudioItem item, ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	// The lookup has ended: it is no longer cancelled with the progress dialog.
	static void clearTrackInfoTask(Audio262355 outer) {
		outer.trackInfoTask = null;
	}

	// A new info dialog starts scrolled to the top.
	static void resetTrackInfoScroll(Audio262355 outer) {
		outer.trackInfoScrollY = 0;
	}

	// Nothing waits for track info any more, so a recreation does not start the lookup again.
	static void clearPendingItem(Audio262355 outer) {
		outer.pendingItem = null;
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and anything else reset
	 * the plain shuffle icon with the secondary tint. A missing view is ignored.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorView != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, repaints the indicator,
	 * stores the mode under PLAYLIST_MODE and shows the message if it is not empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffle;
			// When the service holds the same object or a list already in the same order, the
			// first shuffle has done the work; only a list in another order is shuffled again.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffle);
		// Same preference file and key that loadShuffleMode reads; commit writes it before
		// returning.
		SharedPreferences pref = getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the plain repeat icon with the secondary tint; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both with the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorView != null) {
			switch (mode) {
				case OFF:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on this screen's list, repaints the indicator and stores it
	 * under REPEAT_MODE, the key loadRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OK and Cancel report to the same listener with their button constant; cancelListener covers
	 * dismissal by back key or outside touch.
	 */
	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(confirmMessage)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only while playing and the service holds this screen's playlist;
	 * otherwise play shows. Exactly one of the two is visible when both views exist, and each is
	 * looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause;
		if (playing && isPlayingCurrentPlaylist()) {
			showPause = true;
		} else {
			showPause = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the cached copy of the given URI exists on disk
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getValue(uri)).exists();
	}

	/**
	 * True only for a non-null URL different from lastBad7Html; onPrepareDialog uses it to skip
	 * status lookups for a stream that already returned nothing.
	 */
	private boolean hasNewLastBad(String url) {
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * Writing system settings needs the user to grant it on a system screen; OK opens that screen
	 * for this package with request code 50, and onActivityResult continues with
	 * requestStoragePermission when the grant is there.
	 */
	private void requestSettingsPermission(int requestType, int value) {
		this.pendingRequestType = requestType;
		this.pendingRequestValue = value;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev698257.app743972"));
						Audio262355.this.startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingRequestValue = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		});
	}

	// Hands the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkConsistency();
				// The service still plays the old list: the index lookup is skipped. It plays a
				// list that differs from the new one too: nothing is handed over, so the other
				// list keeps playing.
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Locate the track the service is playing within the new list. Try the
					// service's own current index if it points at the playing item in the new list,
					// then the item itself, then its URI. -1 means not found, and the new list's
					// index then stays as it was.
					int playingIndex = svcPlaylist.getCurrentIndex();
					if (playingIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem svcPlayingItem = audioService.getCurrentItem();
						if (svcPlayingItem != null) {
							playingIndex = newPlaylist.indexOf(svcPlayingItem);
							if (playingIndex == -1) {
								playingIndex = newPlaylist.indexOfUrl(svcPlayingItem.url);
							}
						} else {
							playingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(playingIndex)) {
						newPlaylist.setCurrentIndex(playingIndex);
					}
				}
				// The new list takes over the service's playback state so the rows show it as
				// playing or paused.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so each message replaces the text of the same toast.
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
	 * -1 means take the foreground colour of the toolbar theme; otherwise the given colour becomes
	 * primary. Secondary starts equal to primary and is derived from the theme when one is set.
	 * With -1 and no toolbar theme, primaryColor keeps its previous value.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(primaryColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The indicators get the inactive tint here; updateModeIndicators repaints active modes
		// with the primary tint.
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist, a valid row, not a live
	 * stream, and for ringtones (target 1) a phone radio. Each failure shows a long toast
	 * and no service is started. The failure messages pass target to getTypeLabel,
	 * which throws for values other than 1, 2 and 4.
	 */
	private void startSetRingtone(int row, int target) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(row)) {
					audioItem = playlist.getItem(row);
				} else {
					audioItem = null;
				}

				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(target)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && target == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The service gets the item, the playlist folder and the target type, and
						// reports back through the RINGTONE_SET or ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_TYPE", target);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(target)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use; without it the text is dropped.
	 */
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Selects the row in this screen's list, then plays it only if the adapter has that row and
	 * the service is known: the service gets the list and a play intent with the index. Without a
	 * binding the same intent is used to bind, otherwise the seek bar is refreshed.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev698257.app743972.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes updateSeekBar set the title again from the
			// service's now-playing text.
			this.titleView = null;
			if (!this.serviceBound) {
				// bindRequested keeps onStart from binding a second time.
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String label;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				label = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return label;
	}

	/**
	 * statusText is recorded before the view is checked, so the text survives even when the view
	 * is missing.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleView != null) {
			this.titleView.setText(text);
		}
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays: an empty playlist carrying the
	 * key, modes and class name is set as the manager's loaded playlist, then the manager expands
	 * it and saves it to the JSON file. The answer arrives as PLAYLIST_EXPANDED or ERROR, which
	 * stop the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio262355_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio262355/playlist_743972_698257_262355";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.loadShuffleMode();
		builder.repeatMode = this.loadRepeatMode();
		builder.className = this.getClass().getName();
		Audio262355_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILES_RES_ID", R.array.Audio262355_track_files);
		expandIntent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio262355_track_titles);
		expandIntent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio262355_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio262355_track_types);
		expandIntent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262355_playlist.json");
		expandIntent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use with this activity as click listener and menu creator,
	 * otherwise swaps in the current playlist; then scrolls to the row saved by savePreferences
	 * and, if a start is pending, plays track 0.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio262355));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				int index = pref.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}

			if (this.refreshPending && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Starts track 0 when the service is stopped, or paused on another list; a service
				// paused on this list or playing is left alone.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					this.playTrackAt(0);
				}

				this.refreshPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preference file, defaulting to OFF; valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode ret = null;
		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			ret = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (ret == null) {
			if (playlist != null) {
				ret = playlist.repeatMode;
			} else if (audioService != null) {
				ret = audioService.getRepeatMode();
			} else {
				ret = Playlist.RepeatMode.OFF;
			}
		}

		return ret;
	}

	/**
	 * Same as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", Context.MODE_PRIVATE);
		if (pref != null) {
			ret = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (ret == null) {
			if (playlist != null) {
				ret = playlist.shuffleMode;
			} else if (audioService != null) {
				ret = audioService.getShuffleMode();
			} else {
				ret = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index in
	 * this activity's own preferences, a separate file from the shared mode preferences;
	 * refreshAdapter reads listIndex back.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No row is fully visible, for example in an empty list, and 0 is stored.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is known and holds a list that isSameAs this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the permission is granted at install, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Leaves the time visible, otherwise a blink stopped in its hidden phase would keep it hidden.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		// A missing manager counts as having telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view; before the options menu exists the request is kept
	 * in progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		this.progressWhenReady = false;
	}

	/**
	 * Zeroes the seek bar and shows 0:00, looking the bar up if needed.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The bar is looked up again each time because onStop drops it. It is enabled only when the
	 * service plays this list; then its maximum is the track duration, position and times are set,
	 * polling starts while playing, and the seek listener is installed.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					if (this.titleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int trackPosition = this.audioService.getPosition();
					// -1 from the service means no position or duration yet, shown as 0:00.
					if (trackPosition != -1) {
						this.seekBar.setProgress(trackPosition);
						this.setCurrentTime(TimeFormatter.format(trackPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int trackDuration = this.audioService.getDuration();
					if (trackDuration != -1) {
						this.setTotalTime(TimeFormatter.format(trackDuration));
					} else {
						this.setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager saves the list handed to it here; its PLAYLIST_SAVED reply needs no action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.action.SAVE", null, this, Audio262355_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.FILENAME", "Audio262355_playlist.json");
		Audio262355_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist objects.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void createContextMenu(ContextMenu contextMenu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio262355_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingRequestValue != -1) {
					requestStoragePermission(pendingRequestType, pendingRequestValue);
				}
			} else {
				pendingRequestType = -1;
				pendingRequestValue = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this screen's list to the service and starts at its current index, or 0
			// without a list.
			if (id == R.id.play) {
				if (audioService != null) {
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
				// When the service plays this list it moves tracks; otherwise only the selection
				// in the local list moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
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
				if (isPlayingCurrentPlaylist()) {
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
				// Toggles against the stored mode, not the playlist's field.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = loadRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeat) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Ringtone, notification and alarm first make sure settings may be written, then
				// ask for storage; the group number doubles as the pending request type.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						requestSettingsPermission(1, id);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						requestSettingsPermission(2, id);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						requestSettingsPermission(3, id);
					}
				}
				break;
			case 4:
				// Shares the built track text; if it is empty the text names the theme accent
				// colour instead.
				if (shareEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String text = buildTrackTitle(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, ColorUtils.getAccentColorName(this, themeAccent)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// The lookup itself starts in onPrepareDialog, which reads pendingItem when dialog
				// 3 is shown.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// 11 downloads with autoplay and 12 without; downloadable items that are not live
				// streams only. A bound cache service is called directly, otherwise the request
				// goes by intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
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
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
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
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			case 14:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause (16) and stop (17) act only on the row that is current in the list the
				// service plays.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Stores 0 for the row's URL in the cache service; for the track the service is on
				// it also seeks to 0. Without the cache service only that current track changes,
				// and the rows are redrawn only after a change.
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.putInt(playlist.urlAt(id), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.putInt(playlist.urlAt(id), 0);
						changed = true;
					} else {
						changed = false;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the row's cached copy, directly or by intent when the cache service is
				// not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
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

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio262355_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id its layout declares.
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView itself.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.themeAccent == -1) {
			this.themeAccent = ColorUtils.getAccentColor(this);
		}

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending item or a shown dialog means track info is being restored, which changes
			// the maximum age passed to loadPlaylist.
			gettingTrackInfo = this.pendingItem != null || this.showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}

			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.refreshPending = false;
		// Only when the manager is idle does this screen start a load or build.
		if (!Audio262355_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio262355_track_types, R.array.Audio262355_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Reuse a saved playlist for a day unless track info is being restored
				this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A fixed list is built at once from the files, titles, descriptions and types
				// arrays, with the stored modes.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio262355/playlist_743972_698257_262355";
				Playlist.Builder loaded = builder.withResources(this, R.array.Audio262355_track_files, R.array.Audio262355_track_titles, R.array.Audio262355_track_descriptions, R.array.Audio262355_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = this.loadShuffleMode();
				loaded.repeatMode = this.loadRepeatMode();
				loaded.className = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshAdapter();
			}
		} else {
			// The manager is busy: a fresh start works out the flags itself, while a recreation
			// keeps the restored ones. The result reaches the receiver registered in onStart.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio262355_track_types, R.array.Audio262355_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			if (Audio262355_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}

		// The volume keys change media volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the toolbar theme colours until onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						// OK and cancel both mark the info dialog as closed, so it is not restored
						// after recreation.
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
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling interrupts the lookup and removes the dialog so the next
						// showDialog(3) creates and prepares a fresh one; with no task running,
						// nothing changes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAsAction) {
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

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The running lookup is cancelled and the service reference dropped, so no later callback uses
	 * it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingItem = null;
		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String trackInfo = "";
				// The service's now-playing text is preferred unless it is the no_track
				// placeholder, with the URL added for streams; without a service track the
				// playlist's current row is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						trackInfo = this.getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isStream()) {
						if (trackInfo.length() > 0) {
							trackInfo = trackInfo + " ";
						}

						trackInfo = trackInfo + current.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackInfo = this.buildTrackTitle(playlist.getCurrentItem());
				}

				String shareText = trackInfo.length() == 0
						? this.getString(R.string.listening_to, ColorUtils.getAccentColorName(this, themeAccent)) : trackInfo;

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.savePreferences();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleText.setText(this.trackInfoTitle);
					} else {
						// An empty title shows the track_has_no_title text.
						titleText.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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

				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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

				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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

				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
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

				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position saved with the instance state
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
		} else if (id == 3) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				// Live streams get their status page through MetadataFetchTask; a stream that
				// already failed skips it and shows empty info.
				if (item.source.isLiveStream()) {
					// Skip streams whose status page already failed
					if (hasNewLastBad(item.url)) {
						this.pendingItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio262355_StreamInfoListener(this, item));
						this.trackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingItem = item;
					MetadataCallback callback = new Audio262355_TrackTagsCallback(this, item);
					// Assets are read from the APK through an AssetFileDescriptor; other items are
					// read by FileInfoTask from their URL.
					if (item.isAsset()) {
						MetadataLoader loader = new MetadataLoader(callback);
						this.trackInfoTask = loader;
						try {
							String uri = item.url;
							String folder = this.playlist.folder;
							// Example: folder "tracks" and URL "a.mp3" open "tracks/a.mp3"; a null
							// or empty folder opens the URL as it is.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Audio262355_ShowTrackInfoWithoutTags(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						this.trackInfoTask = fileInfoTask;
						fileInfoTask.execute(new String[]{item.url});
					}
				}
			} else if (this.uiHandler != null) {
				// No pending item: the progress dialog is removed on a later main-thread pass
				// instead of waiting forever.
				this.uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleModeItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				int itemResId;
				switch (this.loadRepeatMode()) {
					case OFF:
						itemResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemResId = R.id.repeat_mode_all;
						break;
					default:
						itemResId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatModeItem = repeatMenu.findItem(itemResId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes are the request types set in requestStoragePermission. grantResults can be
	 * empty when the request is interrupted, so only a granted first result starts the
	 * ringtone service.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.startSetRingtone(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request ends here for every request code, granted or not.
		this.pendingRequestType = -1;
		this.pendingRequestValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			// The banner is refreshed only for expandable playlists.
			AdManager.refresh();
			// EXPANDED expands the list again. SAVED reloads the file with a maximum age of one day,
			// the same maximum age onCreate passes.
			PlaylistStatus status = Audio262355_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// Binding with BIND_AUTO_CREATE creates the service if needed; the connection arrives
			// later in serviceConnection.
			Intent intent = new Intent("com.mivorio.dev698257.app743972.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev698257.app743972.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev698257.app743972.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (this.playlistExpandable && !Audio262355_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		this.applyToolbarColors(foreground);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev698257.app743972.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED install the manager's playlist with the stored modes, sync it to the
		 * service and refresh the rows; LOADED also saves it back and refreshes playback views.
		 * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the refresh
		 * animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();

			if ("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field changes: the service gets the new list only
				// when it is bound and holds no list or the same one as the old field.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				// Modes are read from preferences before the swap, so the user's choices override
				// those stored in the loaded file.
				Playlist.RepeatMode formerRepeat = loadRepeatMode();
				Playlist.ShuffleMode formerShuffle = loadShuffleMode();
				Playlist loaded = Audio262355_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = formerRepeat;
					playlist.shuffleMode = formerShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode formerRepeat = loadRepeatMode();
				Playlist.ShuffleMode formerShuffle = loadShuffleMode();
				Playlist loaded = Audio262355_PlaylistManager.getLoadedPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = formerRepeat;
					playlist.shuffleMode = formerShuffle;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev698257.app743972.Audio262355.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev698257.app743972.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus.
					switch (PlaylistStatus.valueOf(status)) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays this screen's list. State changes adjust
		 * title, buttons, progress and blinking and then redraw the rows; position, now-playing
		 * text and error messages update their views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Audio262355.this.isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev698257.app743972.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.STATE");
					intent.getIntExtra("com.mivorio.dev698257.app743972.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state name.
					switch (AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if (Audio262355.this.audioService != null) {
								Audio262355.this.setTrackTitle(Audio262355.this.audioService.getNowPlayingText());
							}
							Audio262355.this.updatePlayPauseButtons(true);
							Audio262355.this.stopBlinking();
							if (Audio262355.this.seekBar != null) {
								Audio262355.this.seekBar.setProgress(0);
							}
							Audio262355.this.setCurrentTime("0:00");
							break;
						case Stopped:
							Audio262355.this.resetProgress();
							Audio262355.this.updatePlayPauseButtons(false);
							Audio262355.this.stopBlinking();
							if (Audio262355.this.statusText != null
									&& !Audio262355.this.statusText.equals(Audio262355.this.getString(R.string.no_track))) {
								Audio262355.this.setTrackTitle("");
							}
							break;
						case Playing:
							// updateSeekBar also restarts the once-a-second progress polling.
							Audio262355.this.updateSeekBar();
							Audio262355.this.updatePlayPauseButtons(true);
							Audio262355.this.stopBlinking();
							break;
						case Paused:
							Audio262355.this.updatePlayPauseButtons(false);
							Audio262355.this.startBlinking();
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = Audio262355.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev698257.app743972.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio262355.this.seekBar != null) {
						int progress = intent.getIntExtra("com.mivorio.dev698257.app743972.extra.SEEK_POSITION", 0);
						Audio262355.this.seekBar.setProgress(progress);
						Audio262355.this.setCurrentTime(TimeFormatter.format(progress));
					}
				} else if ("com.mivorio.dev698257.app743972.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						// After a stop the title is blanked unless it shows the no_track
						// placeholder; an empty text becomes that placeholder.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}

					Audio262355.this.setTrackTitle(text);
				} else if ("com.mivorio.dev698257.app743972.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev698257.app743972.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.mivorio.dev698257.app743972.extra.ERROR_MESSAGE");
					if (error != null) {
						Audio262355.this.setTrackTitle(error);
					}
				}
			}
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the playback state
	final class CacheSyncTask extends AsyncTask {
		Audio262355 audio;

		/**
		 * Walks the playlist while not cancelled and fixes each cache entry: the cached flag stays
		 * set only when file checking is on and the file exists, queued items download when auto
		 * download is on, and PLAYING or STREAMING entries become STOPPED unless they are the
		 * service's current item on this list. That current item is then marked STREAMING, PLAYING
		 * or PAUSED. Without the service only the cached flags are checked. Returns whether any
		 * entry changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (audio.playlist != null && audio.cacheService != null) {
				boolean checkFiles = CacheSettings.isCachingEnabled();
				boolean downloadQueuedItems = CacheSettings.isAutoDownloadEnabled();
				if (audio.audioService != null) {
					boolean playing = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is matched against
					// instead of a real item.
					AudioItem currentItem = playing ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int count = audio.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrent = item.matches(currentItem);
							if (audio.cacheService.contains(uri)) {
								CacheItem cacheItem = audio.cacheService.getItem(uri);
								if (cacheItem.cached && !(checkFiles && audio.isCachedFileAvailable(uri))) {
									audio.cacheService.putBoolean(uri, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										audio.cacheService.download(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
									audio.cacheService.putType(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							if (playing && isCurrent) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.putType(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audio.cacheService.putType(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.putType(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int count = audio.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (audio.cacheService.contains(uri) && audio.cacheService.getItem(uri).cached
									&& !(checkFiles && audio.isCachedFileAvailable(uri))) {
								audio.cacheService.putBoolean(uri, false);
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
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Receives the stream status of a live stream (onPrepareDialog hands on Audio262355_StreamInfoListener instead)
	final class TrackInfoResultListener {
		final AudioItem item;

		TrackInfoResultListener(AudioItem item) {
			this.item = item;
		}

		/**
		 * A null or empty result records the URL, so the next request for this stream skips the
		 * lookup and shows empty info.
		 */
		public final void onMetadataFetched(ShoutcastInfo result) {
			if (result == null || result == ShoutcastInfo.empty()) {
				lastBad7Html = item.url;
			}
			showTrackInfo(item, result);
		}
	}

	// Receives the tags read from a file or asset (onPrepareDialog hands on Audio262355_TrackTagsCallback instead)
	final class TrackInfoCallback {
		final AudioItem item;

		TrackInfoCallback(AudioItem item) {
			this.item = item;
		}

		/**
		 * Tags replace the dialog fields; an empty tag title falls back to the item's title and
		 * the stream status block is empty. The dialog work is posted to the main thread.
		 */
		public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
			trackInfoTask = null;
			pendingItem = null;
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
						trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						trackInfoAlbum = album;
						trackInfoArtist = artist;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}

		public final void onTrackInfoUnavailable() {
			// With no tags the dialog still opens, showing the item's title and description.
			showTrackInfo(item, ShoutcastInfo.empty());
		}
	}
}
