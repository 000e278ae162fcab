package com.mivorio.dev698257.app743972;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Plays the Playlist that a screen hands to setPlaylist with a MediaPlayer. The screens bind it (action
 * audio.action.START) and start it with the play, pause, stop, previous and next actions; the play action
 * carries the index of the track (extra TRACK_INDEX) and the player type (extra PLAYER_TYPE). Repeat and
 * shuffle are the list's own modes: on completion the list advances by its repeat mode. Every change is
 * broadcast (category DEFAULT) for the screens and InterstitialHelperBase.
 */
public class AudioService extends Service implements FocusCallback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String PREFIX = "com.mivorio.dev698257.app743972";
	static final String ACTION_PLAY = PREFIX + ".audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + ".audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + ".audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + ".audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + ".audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + ".extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + ".extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + ".extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + ".extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + ".extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + ".extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + ".broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + ".broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + ".broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

	/** The volume while another app may play over this one (focus loss that allows ducking). */
	static final float DUCK_VOLUME = 0.2f;

	/** Where the next prepared track starts, in milliseconds; used once, then back to 0. */
	public int startPosition;

	private Playlist playlist;
	private MediaPlayer player;
	private AudioFocusHelper focusHelper;
	private PlaybackState state = PlaybackState.Stopped;
	/** The track in the player (null when none); it may differ from the list's current item. */
	private AudioItem currentItem;
	private boolean prepared;
	/**
	 * Play as soon as possible: when the track being prepared is ready, or when audio focus comes back
	 * after a loss paused the player. The play action sets it, pause and stop clear it.
	 */
	private boolean autoPlay;
	private int playerType;

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this, this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous() != null) {
				changeTrack();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) != null) {
				changeTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonFocus();
		super.onDestroy();
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The list the actions work on; the track in the player plays on until an action changes it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A prepared track is in the player (playing or paused). */
	public boolean hasTrack() {
		return prepared;
	}

	/** The track in the player comes from a URL (a file or a live stream), not from the app's assets. */
	public boolean isStreaming() {
		return prepared && currentItem.isStream();
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of the track in the player, or the URL of a stream without one; "" without a track. */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		if ((currentItem.title == null || currentItem.title.length() == 0) && currentItem.isStream()) {
			return currentItem.url;
		}
		return currentItem.title != null ? currentItem.title : "";
	}

	/** Milliseconds into the track, -1 without a track. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Length of the track in milliseconds, -1 without a track or when it has none (a live stream). */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Seeks the track in the player; a track still preparing starts there instead. */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
			final Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(intent);
		} else {
			startPosition = position;
		}
	}

	/** Plays the list's track at index: resumes it when it is the paused track, else loads it. */
	private void play(int index) {
		if (playlist != null && !playlist.isValidIndex(index)) {
			// Play with no track chosen yet plays the list from its first track.
			index = 0;
		}
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		autoPlay = true;
		final AudioItem item = playlist.getItem(index);
		if (prepared && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				start();
			}
		} else if (state != PlaybackState.Preparing || !AudioItem.areSame(item, currentItem)) {
			load(item);
		}
	}

	private void pause() {
		autoPlay = false;
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		autoPlay = false;
		releasePlayer();
		abandonFocus();
		currentItem = null;
		setState(PlaybackState.Stopped);
		sendNowPlayingText();
		stopSelf();
	}

	/**
	 * After previous or next moved the list: its new current track plays if the player was playing,
	 * waits paused if it was paused, and is only selected while stopped.
	 */
	private void changeTrack() {
		final AudioItem item = playlist.getCurrentItem();
		if (state == PlaybackState.Stopped) {
			sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
			return;
		}
		autoPlay = autoPlay || state == PlaybackState.Playing;
		load(item);
	}

	/** Hands the track to a new MediaPlayer: an asset from the list's folder, else the track's URL. */
	private void load(AudioItem item) {
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText();
		setState(PlaybackState.Preparing);
		try {
			if (item.isAsset()) {
				final String folder = playlist != null ? playlist.folder : null;
				final AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				} finally {
					descriptor.close();
				}
			} else {
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail(e.getMessage());
		} catch (RuntimeException e) {
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (startPosition > 0) {
			player.seekTo(startPosition);
		}
		startPosition = 0;
		if (autoPlay) {
			start();
		} else {
			setState(PlaybackState.Paused);
		}
	}

	/** Starts the prepared track once audio focus is granted; without focus it waits paused for it. */
	private void start() {
		if (focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			autoPlay = false;
			player.setVolume(1f, 1f);
			player.start();
			setState(PlaybackState.Playing);
		} else {
			autoPlay = true;
			setState(PlaybackState.Paused);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		final int index = playlist != null ? playlist.getCurrentIndex() : -1;
		if (playlist == null || playlist.advance(Playlist.AdvanceReason.COMPLETED) == null) {
			stop();
			return;
		}
		autoPlay = true;
		if (playlist.getCurrentIndex() == index && AudioItem.areSame(playlist.getCurrentItem(), currentItem)) {
			player.seekTo(0);
			start();
		} else {
			load(playlist.getCurrentItem());
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail("MediaPlayer error " + what + " (" + extra + ")");
		return true;
	}

	/** The track cannot play: the player is let go and the screens get the message. */
	private void fail(String reason) {
		autoPlay = false;
		releasePlayer();
		setState(PlaybackState.Stopped);
		final Intent intent = broadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText(), reason));
		sendBroadcast(intent);
	}

	@Override
	public void onFocusGain() {
		if (player != null) {
			player.setVolume(1f, 1f);
		}
		if (autoPlay && state == PlaybackState.Paused && prepared) {
			start();
		}
	}

	@Override
	public void onFocusLoss(boolean canDuck) {
		if (state != PlaybackState.Playing) {
			return;
		}
		if (canDuck) {
			player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
		} else {
			player.pause();
			autoPlay = true;
			setState(PlaybackState.Paused);
		}
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void abandonFocus() {
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(focusHelper);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		final Intent intent = broadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		final Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		sendBroadcast(intent);
	}

	/** A broadcast for this app's own receivers, which all filter on category DEFAULT. */
	private Intent broadcast(String action) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		return intent;
	}
}
