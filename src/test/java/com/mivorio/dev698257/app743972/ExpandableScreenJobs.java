package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

/**
 * The jobs of a screen whose shipped list is expandable (two asset tones and an .m3u of two more:
 * Audio262338, Audio262339, Audio262342): each starts from the screen's launcher entry, with the
 * real AudioService, PlaylistManager and track info lookups as the screen joins them.
 */
abstract class ExpandableScreenJobs<T extends MivorioActivity> {

	private final Class<T> screenClass;
	private final int titleRes;
	private final String name;
	private ScreenTestSupport support;
	private HttpServer server;
	private volatile int statusRequests;
	private T screen;

	ExpandableScreenJobs(Class<T> screenClass, int titleRes) {
		this.screenClass = screenClass;
		this.titleRes = titleRes;
		this.name = screenClass.getSimpleName();
	}

	/** Puts the playlist in the screen's PlaylistManager, as the screen hands it over (null: none). */
	abstract void setManagerPlaylist(Playlist playlist);

	abstract PlaylistStatus managerStatus();

	/** The toast of "Track info" on an asset that can't be opened, or null where the info dialog shows the item. */
	String missingAssetToast() {
		return null;
	}

	@Before
	public void setUp() {
		setManagerPlaylist(null);
		support = new ScreenTestSupport();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private ActivityController<T> launch() {
		final ActivityController<T> controller = support.launch(screenClass);
		screen = controller.get();
		return controller;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private int topRow() {
		return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	/** The row at position, scrolled into view. */
	private View row(int position) {
		list().scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private void tapRow(int position) {
		row(position).performClick();
		support.pump();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		support.pump();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		support.pump();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Long press on the row, "Track info": the progress dialog, then (waited for) the info dialog. */
	private Dialog openTrackInfo(int position) throws Exception {
		row(position).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		support.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** The texts of the info dialog's shown sections (- for a hidden one). */
	private static String texts(Dialog info) {
		final StringBuilder texts = new StringBuilder();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
			final TextView view = info.findViewById(id);
			texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
		}
		return texts.toString();
	}

	/** The info dialog of the row's track, closed with its button; gives its texts. */
	private String trackInfo(int position) throws Exception {
		final Dialog info = openTrackInfo(position);
		final String texts = texts(info);
		((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		support.pump();
		assertFalse(info.isShowing());
		// Robolectric's showDialog prepares a dialog only when it creates it; Android prepares it on each show.
		screen.removeDialog(2);
		return texts;
	}

	/**
	 * A saved list (as a LOAD reads it) with an asset, a file URL, a live stream whose server gives
	 * page as its status page, and a missing asset.
	 */
	private void saveList(String page) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			statusRequests++;
			final byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		final String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		save(new String[] { "tone_a.wav", "file:///sdcard/Music/song.mp3", stream, "missing.wav" },
				new String[] { "Saved A", "Song", "Radio", "Missing" }, new String[] { "an asset", "a file", "live", "gone" },
				new String[] { "asset", "file", "stream", "asset" });
	}

	/** Saves a list with the screen's id and file, as a LOAD reads it. */
	private void save(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
		final Playlist list = new Playlist.Builder(name + "/playlist_743972_698257_" + name.substring(5), "saved").addTracks(
				files, titles, descriptions, types).build();
		// as the screen saves a list it loaded: set to the stored shuffle mode before it moved
		list.shuffleMode = Playlist.ShuffleMode.valueOf(support.modes().getString("PLAYLIST_MODE", "SEQUENTIAL"));
		new Playlist.PlaylistStore(list).save(support.app, name + "_playlist.json");
	}

	/** A saved list (as a LOAD reads it) of the screen's asset tones with these titles ("Tone B": tone_b.wav). */
	private void saveTones(String... titles) throws IOException {
		final String[] files = new String[titles.length];
		for (int i = 0; i < titles.length; i++) {
			files[i] = "tone_" + titles[i].substring(5).toLowerCase() + ".wav";
		}
		save(files, titles, new String[0], new String[0]);
	}

	@Test
	public void opensWithTitleListAndControls() {
		launch();
		assertEquals(support.app.getString(titleRes), screen.getSupportActionBar().getTitle());
		// the two tones of the arrays, then the two of the .m3u that the manager expanded
		assertTrue(ScreenTestSupport.rows(list()).startsWith("Tone A|Tone B|"));
		assertEquals("Tone D", ((AudioListAdapter) list().getAdapter()).getItem(3).title);
		assertEquals(4, list().getAdapter().getItemCount());
		for (int id : new int[] { R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar }) {
			assertEquals(View.VISIBLE, visibility(id));
		}
	}

	@Test
	public void tapOnRowPlaysTheTrack() {
		launch();
		tapRow(1);
		assertTrue(support.service.isPlaying());
		assertEquals("Tone B", support.service.getCurrentItem().title);
		assertEquals("Tone B", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", text(R.id.time_total));
		idleFor(2500);
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void buttonsSeekBarAndBlinkingWhilePaused() {
		launch();
		tapRow(0);
		click(R.id.pause);
		assertTrue(support.service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		final int shown = visibility(R.id.time_current);
		idleFor(500);
		assertTrue(shown != visibility(R.id.time_current));
		click(R.id.play);
		assertTrue(support.service.isPlaying());
		click(R.id.next);
		assertEquals("Tone B", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone A", support.service.getCurrentItem().title);
		final SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		support.pump();
		assertEquals(3000, support.service.getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatModes() {
		launch();
		tapRow(3);
		final SharedPreferences prefs = support.modes();
		click(R.id.indicator_repeat);
		assertEquals(support.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service.getRepeatMode());
		final Menu options = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		// the last track ends: all tracks repeat, so the first one follows
		idleFor(ScreenTestSupport.TRACK_MILLIS + 100);
		support.pump();
		assertEquals("Tone A", support.service.getCurrentItem().title);
		click(R.id.indicator_shuffle);
		assertEquals(support.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, support.service.getShuffleMode());
	}

	@Test
	public void storedShuffleShufflesALoadedList() throws Exception {
		support.modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		final String sequential = "Tone A|Tone B|Tone C|Tone D|";
		String played = sequential;
		// A shuffle may keep the list's order (1 in 6 here), so up to ten saved lists are loaded.
		for (int i = 0; i < 10 && played.equals(sequential); i++) {
			saveTones("Tone A", "Tone B", "Tone C", "Tone D");
			final ActivityController<T> controller = launch();
			tapRow(0);
			played = "Tone A|";
			for (int k = 0; k < 3; k++) {
				click(R.id.next);
				played += support.service.getCurrentItem().title + "|";
			}
			controller.pause().stop().destroy();
			support.pump();
		}
		assertNotEquals(sequential, played);
	}

	@Test
	public void optionsMenu() {
		launch();
		tapRow(0);
		menu(R.id.stop);
		assertTrue(support.service.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		menu(R.id.goto_current_track);
		assertEquals(support.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// the spinner turns until the manager has expanded the list again
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		support.pump();
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		assertEquals(4, list().getAdapter().getItemCount());
	}

	@Test
	public void refreshKeepsThePlayingTrack() throws Exception {
		saveTones("Tone B", "Tone A");
		launch();
		tapRow(0);
		menu(R.id.refresh);
		assertTrue(ScreenTestSupport.rows(list()).startsWith("Tone A|Tone B|"));
		assertEquals(1, support.service.getPlaylist().getCurrentIndex());
		click(R.id.next);
		assertEquals("Tone C", support.service.getCurrentItem().title);
	}

	@Test
	public void trackInfoOfAssetFileAndLiveStream() throws Exception {
		saveList("<html><body>12,1,40,100,9,128,Song</body></html>");
		ShadowMediaMetadataRetriever.addMetadata(support.asset(name + "/tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		launch();
		assertEquals("Saved A|Tone Maker|-|-|-|an asset|", trackInfo(0));
		assertEquals("Song|-|Album|-|-|a file|", trackInfo(1));
		final String line = System.getProperty("line.separator");
		assertEquals("Radio" + line + line + "Song|-|-|-|Server online" + line + "Listeners: 12 (9 unique)" + line
				+ "Peak listeners: 40" + line + "Max listeners: 100" + line + "Bitrate: 128 kbps|live|", trackInfo(2));
	}

	@Test
	public void failuresShowWhatTheItemHas() throws Exception {
		saveList("<html><body>Server is restarting</body></html>");
		launch();
		// an asset that cannot be opened
		if (missingAssetToast() == null) {
			assertEquals("Missing|-|-|-|-|gone|", trackInfo(3));
		}
		else {
			row(3).performLongClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			support.pump();
			assertEquals(missingAssetToast(), ShadowToast.getTextOfLatestToast());
		}
		// a status page without status line, which is not fetched again
		assertEquals("Radio|-|-|-|-|live|", trackInfo(2));
		assertEquals("Radio|-|-|-|-|live|", trackInfo(2));
		assertEquals(1, statusRequests);
	}

	@Test
	public void loadsAFreshSavedListElseExpandsAndSaves() throws Exception {
		launch();
		assertTrue(new File(support.app.getFilesDir(), name + "_playlist.json").exists());
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		saveList("");
		launch();
		assertTrue(ScreenTestSupport.rows(list()).startsWith("Saved A|Song|Radio|"));
	}

	@Test
	public void stateSurvivesRecreationAndPause() throws Exception {
		final ActivityController<T> controller = launch();
		tapRow(1);
		// the info of the last row, scrolled to the end: a later row is the first one in full view
		openTrackInfo(3);
		final int top = topRow();
		assertTrue(top > 0);
		controller.recreate();
		screen = controller.get();
		support.pump();
		final Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone D|-|-|-|-|From the playlist more_tones.m3u|", texts(info));
		assertEquals(top, topRow());
		controller.pause().stop();
		final SharedPreferences prefs = screen.getPreferences(Context.MODE_PRIVATE);
		assertEquals("Playing", prefs.getString("playerState", null));
		assertEquals(1, prefs.getInt("currentTrack", -1));
		assertEquals(top, prefs.getInt("listIndex", -1));
	}

	@Test
	public void aStopAfterTheFirstSaveSavesTheListAtItsTrack() throws Exception {
		final ActivityController<T> controller = launch();
		assertEquals(PlaylistStatus.SAVED, managerStatus());
		tapRow(2);
		controller.pause().stop();
		support.pump();
		final Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
		saved.load(support.app, name + "_playlist.json");
		assertEquals(2, saved.createPlaylist(support.app).getCurrentIndex());
	}

	@Test
	public void serviceBroadcastsUpdateTheScreen() throws Exception {
		ShadowMediaPlayer.addException(support.asset(name + "/tone_c.wav"), new IOException("broken"));
		launch();
		tapRow(0);
		support.service.seekTo(2500);
		support.pump();
		assertEquals(2500, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:02", text(R.id.time_current));
		// actions that reach the service from elsewhere (a notification, another screen)
		support.service.onStartCommand(new Intent(support.service.getNextAction()), 0, 1);
		support.pump();
		assertEquals("Tone B", text(R.id.track_title));
		support.service.onStartCommand(new Intent(support.service.getPauseAction()), 0, 1);
		support.pump();
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(View.GONE, visibility(R.id.pause));
		tapRow(2);
		assertEquals(support.app.getString(R.string.unable_to_play, "Tone C", "broken"), text(R.id.track_title));
		assertTrue(support.service.isStopped());
	}
}
