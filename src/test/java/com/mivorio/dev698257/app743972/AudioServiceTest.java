/*
 * Exercises the bound AudioService instance directly. setUp registers each asset of Audio262343's
 * list with ShadowMediaPlayer as a 2000 ms track, listens for five broadcast actions and binds the
 * service as the screens do. Each test then drives the service through send(), which reapplies the
 * playlist and starts a play, pause, stop, next or previous command. Results are checked through
 * the service getters, the playlist, the newest ShadowMediaPlayer and the recorded broadcasts.
 * Completions, errors and slow preparation are reached by advancing the main looper clock with
 * idleFor, and focus changes by calling the listener of the service's last focus request.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService plays a screen's list as the screens bind, drive and listen to it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Package prefix from which every action, extra and broadcast name in the test is built.
	 */
	private static final String P = "com.mivorio.dev698257.app743972";
	/**
	 * Never fetched over the network: the stream tests register this URL with ShadowMediaPlayer,
	 * which answers for it.
	 */
	private static final String STREAM_URL = "https://radio.example/live";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver in arrival order; states() and last() read it.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Filled by the create listener, so the newest entry is the player the service made last, and
	 * the list size counts how many players were created.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Raised before each startCommand so every command carries a new start id.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		// Every asset descriptor of the apk is the same file: its offset tells the tracks apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Records the shadow of every MediaPlayer the service creates, in creation order.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Audio262343's shipped list (three asset tones), built as the screen builds it.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = "Audio262343/playlist_743972_698257_262343";
		builder = builder.withResources(app, R.array.Audio262343_track_files, R.array.Audio262343_track_titles,
				R.array.Audio262343_track_descriptions, R.array.Audio262343_track_types);
		playlist = builder.build();
		// MediaInfo(2000, 0) makes each track last 2000 ms and finish preparing at once. The data
		// source is built from the same descriptor, offset and length the service will open, so
		// the "asset@offset" key matches.
		for (int i = 0; i < playlist.size(); i++) {
			final AssetFileDescriptor descriptor = app.getAssets().openFd(playlist.folder + "/" + playlist.urlAt(i));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength()), new ShadowMediaPlayer.MediaInfo(2000, 0));
			// The descriptor is only needed to read its offset and length for the registration.
			descriptor.close();
		}
		final IntentFilter filter = new IntentFilter();
		// The five broadcast names the tests read, each under the package's ".broadcast." prefix.
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + ".broadcast." + name);
		}
		// An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(receiver, filter);
		// Bound as the screens bind it.
		final Intent bind = new Intent(P + ".audio.action.START", null, app, AudioService.class);
		bind.putExtra(P + ".extra.PLAYER_TYPE", 0);
		// Only create() runs here; each test's commands arrive later through send().
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The binder exposes the service through serviceReference, so the tests call the same
		// instance the screens would.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
	}

	@After
	public void tearDown() {
		// Clears the descriptor transform and the registered media info so they cannot carry into
		// other tests.
		DataSource.reset();
		// Undoes the registration made by pauseThenPlayResumesTheSameTrack; calling it in every
		// test also covers the tests that never registered.
		InterstitialHelperBase.unregisterStateReceiver(app);
	}

	/** What a screen does: hand over its list, then start the action on the service's class. */
	private void send(String action, int trackIndex) {
		// The list, start position and autoplay flag are set again before every command, as a
		// screen would set them, so earlier commands leave no stale settings behind.
		service.setPlaylist(playlist);
		service.startPosition = 0;
		service.setAutoPlay(false);
		final Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index leaves out both extras, which is how the tests send commands with no
		// track chosen.
		if (trackIndex >= 0) {
			intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
			intent.putExtra(P + ".extra.PLAYER_TYPE", 0);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		// Runs the work the command posted to the main looper, such as preparing, starting and
		// broadcasting, before the test asserts.
		idle();
	}

	private void idle() {
		// Runs only what is due now; the tests that need the clock to move call idleFor instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowMediaPlayer player() {
		// Fails with an index error if no player has been created yet.
		return players.get(players.size() - 1);
	}

	private List<String> states() {
		final List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Keeps only the STATE extras of STATE_CHANGED broadcasts, in order; for example, play
			// then pause yields "[Preparing, Playing, Paused]".
			if ((P + ".broadcast.STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra(P + ".extra.STATE"));
			}
		}
		return states;
	}

	private Intent last(String broadcast) {
		// Stays null when no broadcast with that name arrived, which aStreamShows and
		// aTrackStillPreparing rely on.
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((P + ".broadcast." + broadcast).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private void focusChange(int change) {
		final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Needs the service to have requested focus already, so each focus test plays a track
		// first.
		shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
		idle();
	}

	@Test
	public void playStartsTheTrackAtTheIndexFromTheListsAssetFolder() {
		send(service.getPlayAction(), 1);

		// A fresh play passes through Preparing before Playing, and this test sends no other state
		// change.
		assertEquals("[Preparing, Playing]", states().toString());
		assertTrue(player().isReallyPlaying());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.getCurrentItem().matches(playlist.getItem(1)));
		// The now-playing text is the title of track 1 in the shipped list.
		assertEquals("Tone B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		// The duration comes from the MediaInfo(2000, 0) registered in setUp.
		assertEquals(2000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
	}

	@Test
	public void playWithNoTrackChosenStartsTheFirstTrack() {
		// With no TRACK_INDEX extra the service falls back to index 0.
		send(service.getPlayAction(), -1);

		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(player().isReallyPlaying());
	}

	@Test
	public void pauseThenPlayResumesTheSameTrack() {
		// Registered so InterstitialHelperBase records the current item that the assertion below
		// reads.
		InterstitialHelperBase.registerStateReceiver(app);
		send(service.getPlayAction(), 0);
		// Set between play and pause so the pause is the one the helper is waiting for.
		InterstitialHelperBase.waitingForPause = true;
		send(service.getPauseAction(), -1);

		assertTrue(service.isPaused());
		assertFalse(player().isReallyPlaying());
		assertTrue(playlist.getItem(0).matches(InterstitialHelperBase.currentItem));

		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		// Resuming reuses the paused player: play, pause and play create only one player.
		assertEquals(1, players.size());
		assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());
	}

	@Test
	public void stopLetsTheTrackGo() {
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);

		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// A stopped service reports position -1, and the asserted END state shows its player was
		// released.
		assertEquals(-1, service.getPosition());
		assertEquals(ShadowMediaPlayer.State.END, player().getState());
		// Stopping clears the now-playing text to an empty string.
		assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
	}

	@Test
	public void nextAndPreviousPlayTheNeighbourTracks() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentItem().matches(playlist.getItem(1)));

		send(service.getPrevAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(player().isReallyPlaying());
		assertTrue(service.getCurrentItem().matches(playlist.getItem(0)));
	}

	@Test
	public void nextWhilePausedLoadsTheTrackPaused() {
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		send(service.getNextAction(), -1);

		assertTrue(service.isPaused());
		assertTrue(service.hasTrack());
		assertTrue(service.getCurrentItem().matches(playlist.getItem(1)));
	}

	@Test
	public void seekToMovesThePlayerAndTellsTheScreens() {
		send(service.getPlayAction(), 0);
		service.seekTo(1500);
		idle();

		assertEquals(1500, service.getPosition());
		assertEquals(1500, last("POSITION_CHANGED").getIntExtra(P + ".extra.SEEK_POSITION", -1));
	}

	@Test
	public void completionWithRepeatOffPlaysOnThenStopsAfterTheLastTrack() {
		send(service.getPlayAction(), 1);
		// Advancing 2000 ms, track 1's full length, completes it; with repeat off, index 2 starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Another 2000 ms ends track 2, the last of three; the service stops and the index stays
		// at 2, not wrapping to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void completionWithRepeatOneReplaysTheTrack() {
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send(service.getPlayAction(), 1);
		// After one full track length the same track restarts from position 0 on the same player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(1, players.size());
		assertTrue(player().isReallyPlaying());
		assertEquals(0, service.getPosition());
	}

	@Test
	public void focusLossPausesAndGainResumes() {
		send(service.getPlayAction(), 0);
		// A transient loss pauses playback; the later gain restarts it on its own.
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		assertFalse(player().isReallyPlaying());

		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		assertTrue(player().isReallyPlaying());
	}

	@Test
	public void focusLossThatAllowsDuckingLowersTheVolumeUntilGain() {
		send(service.getPlayAction(), 0);
		// A loss that allows ducking keeps playing, but at AudioService.DUCK_VOLUME.
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPlaying());
		assertEquals(AudioService.DUCK_VOLUME, player().getLeftVolume(), 0f);

		focusChange(AudioManager.AUDIOFOCUS_GAIN);
		// Regaining focus restores full volume, 1f.
		assertEquals(1f, player().getLeftVolume(), 0f);
	}

	@Test
	public void pauseBeforeFocusComesBackKeepsThePlayerPaused() {
		send(service.getPlayAction(), 0);
		focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// A pause sent while focus is lost must win: the later gain does not resume.
		send(service.getPauseAction(), -1);
		focusChange(AudioManager.AUDIOFOCUS_GAIN);

		assertTrue(service.isPaused());
	}

	@Test
	public void aStreamShowsItsUrlAndAPlayerErrorIsBroadcast() {
		// A duration of -1 marks the media as a stream. The error is scheduled 500 ms after
		// playback begins, with MEDIA_ERROR_IO as its extra code.
		final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), info);
		// A one-item list built from arrays of URLs, titles, descriptions and types. With an empty
		// title, the asserted now-playing text is the URL.
		playlist = new Playlist.Builder("Audio262355/live", "live")
				.addTracks(new String[] {STREAM_URL}, new String[] {""}, new String[] {""}, new String[] {"stream"})
				.build();
		send(service.getPlayAction(), 0);
		assertEquals(STREAM_URL, service.getNowPlayingText());
		assertTrue(service.isStreaming());

		// Moving the clock 500 ms fires the scheduled error, which stops the service and is
		// broadcast as ERROR.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(service.isStopped());
		assertTrue(last("ERROR").getStringExtra(P + ".extra.ERROR_MESSAGE").startsWith("Unable to play " + STREAM_URL));
	}

	@Test
	public void aTrackStillPreparingStartsAtTheSeekPosition() {
		playlist = new Playlist.Builder("Audio262355/live", "live")
				.addTracks(new String[] {STREAM_URL}, new String[] {"Live"}, new String[] {""}, new String[] {"file"})
				.build();
		// A 100 ms preparation delay keeps the track preparing when seekTo is called.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(5000, 100));
		send(service.getPlayAction(), 0);
		service.seekTo(3000);
		// Once preparation ends, playback starts at the 3000 ms seek position. The asserted null
		// shows no POSITION_CHANGED broadcast was sent for a seek made while preparing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		assertTrue(service.isPlaying());
		assertEquals(3000, service.getPosition());
		assertNull(last("POSITION_CHANGED"));
	}
}
