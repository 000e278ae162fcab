/*
 * Runs a screen's user jobs under Robolectric and checks what each one leaves in the views,
 * dialogs, toasts, stored preferences and the real AudioService reached through support.service.
 * Each test starts from a freshly launched screen; the helpers act on a view or menu, then call
 * support.pump so that posted work and broadcasts settle before the asserts. The MediaPlayer
 * shadows created during a test are collected in players, and a local HttpServer, started only by
 * tests that need a live stream, records the paths it is asked for. Subclasses supply the screen
 * class, its title resource and the way a playlist reaches the screen's PlaylistManager.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jobs of a screen whose shipped list is three asset tones that need no expanding
 * (Audio262343, Audio262355): each starts from the screen's launcher entry, with the real
 * AudioService, PlaylistManager and track info lookups as the screen joins them.
 */
abstract class AssetScreenJobs<T extends MivorioActivity> {

	/**
	 * The package prefix from which the PlaylistManager action, extra and class names are built.
	 */
	private static final String P = "com.mivorio.dev698257.app743972";

	private final Class<T> screenClass;
	private final int titleRes;
	private final String name;
	/**
	 * Every MediaPlayer shadow made during the test, in creation order; the last one belongs to
	 * the player now in use.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	/**
	 * A copy-on-write list because the HttpServer handler adds to it on the server's thread while
	 * the test thread reads it.
	 */
	private final List<String> statusRequests = new CopyOnWriteArrayList<String>();
	/**
	 * Null unless the test called serveStatusPage; stopServer checks for that.
	 */
	private HttpServer server;
	ScreenTestSupport support;
	ActivityController<T> controller;
	T screen;

	AssetScreenJobs(Class<T> screenClass, int titleRes) {
		this.screenClass = screenClass;
		this.titleRes = titleRes;
		// The simple class name is also the screen's asset folder, its playlist file prefix and
		// part of its PlaylistManager action and class names.
		this.name = screenClass.getSimpleName();
	}

	/** Puts the playlist in the screen's PlaylistManager, as the screen hands it over (null: none). */
	abstract void setManagerPlaylist(Playlist playlist);

	@Before
	public void launch() {
		// Runs before the screen is created, so its manager starts each test with no playlist.
		setManagerPlaylist(null);
		support = new ScreenTestSupport();
		// Registered before launch so that players the service makes while the screen starts are
		// recorded too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = support.launch(screenClass);
		screen = controller.get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
		// Clears the data sources and metadata registered during this test so the next test starts
		// without them.
		DataSource.reset();
	}

	@Test
	public void opensWithTitleListAndControls() {
		assertEquals(support.app.getString(titleRes), screen.getSupportActionBar().getTitle());
		assertEquals("Tone A|Tone B|Tone C|", ScreenTestSupport.rows(list()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
		// The list is not expandable: it is built at once, and its PlaylistManager is not asked.
		assertEquals("[" + P + ".audio.action.START]", support.started.toString());
		// Three entries, one per shipped asset tone.
		assertEquals(3, support.service.getPlaylist().size());
	}

	@Test
	public void tappedRowPlaysWithTitleButtonsSeekBarAndTimes() {
		tapRow(1);
		assertEquals(AudioService.PlaybackState.Playing, support.service.getState());
		assertEquals("Tone B", support.service.getCurrentItem().title);
		assertEquals(support.service.getNowPlayingText(), text(R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Advances the main looper clock by 2100 ms: 2100 / 1000 gives 2 seconds, shown as 0:02.
		// The total of 0:05 means TRACK_MILLIS lies between 5000 and 5999.
		idleFor(2100);
		assertEquals(ScreenTestSupport.TRACK_MILLIS, seekBar().getMax());
		assertEquals(2, seekBar().getProgress() / 1000);
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("0:05", text(R.id.time_total));
	}

	@Test
	public void buttonsSeekBarAndBlinkingTime() {
		// Next selects the first track of the new list, play plays it.
		click(R.id.next);
		click(R.id.play);
		assertEquals("Tone A", support.service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, support.service.getState());
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, support.service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused the current time blinks: hidden after 500 ms, shown again after another 500
		// ms.
		idleFor(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		click(R.id.next);
		assertEquals("Tone B", support.service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, support.service.getState());
		click(R.id.prev);
		assertEquals("Tone A", support.service.getCurrentItem().title);
		// Calls the listener directly with fromUser true, as a drag would; 3000 ms becomes
		// position 3000 and the label 0:03.
		shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 3000, true);
		support.pump();
		assertEquals(3000, support.service.getPosition());
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatCycleAreStoredAndFollowedByTheService() {
		// Each tap moves one step through the mode cycle: shuffle goes SHUFFLE then back to
		// SEQUENTIAL, repeat goes first to ONE_TRACK.
		click(R.id.indicator_shuffle);
		assertEquals(support.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", support.modes().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(support.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", support.modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, support.service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals("SEQUENTIAL", support.modes().getString("PLAYLIST_MODE", null));
		// The options submenu sets repeat all and shows it checked.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service.getRepeatMode());
		final Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		// The last track ends: repeat all goes on with the first.
		tapRow(2);
		// 100 ms past the end of the last track, so its completion has fired and repeat all wraps
		// to index 0.
		idleFor(ScreenTestSupport.TRACK_MILLIS + 100);
		assertEquals("Tone A", support.service.getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, support.service.getState());
	}

	@Test
	public void optionsStopGoToCurrentTrackNoRefreshForAFixedList() {
		tapRow(0);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		support.pump();
		assertEquals(AudioService.PlaybackState.Stopped, support.service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
		assertEquals(support.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		// Refresh is offered only for an expandable list, which this screen's list is not.
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
	}

	@Test
	public void trackInfoOfAnAssetReadsItsTags() throws Exception {
		// Registers the asset's path as a data source so the tags added to it reach the retriever
		// the screen's lookup uses.
		final DataSource tone = support.asset(name + "/tone_a.wav");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		final Dialog info = trackInfo(0);
		assertEquals("Tone A", dialogText(info, R.id.title_text));
		assertEquals("Tone Maker", dialogText(info, R.id.artist_text));
		assertEquals("2024", dialogText(info, R.id.year_text));
		// No album tag was set, so the row is hidden; dialogText cannot be used here as it asserts
		// visibility.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A short test tone at 440 Hz", dialogText(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamAndOfAFileUrl() throws Exception {
		// The fields follow ShoutcastInfo's order: 12 current listeners, status 1 (on the air),
		// peak 30, max 100, 9 unique, 128 kbit/s, then the song title.
		final String stream = serveStatusPage("<html><body>12,1,30,100,9,128,Evening Song</body></html>");
		final String file = new File(support.app.getFilesDir(), "song.mp3").getPath();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");
		adopt(stream, "file:" + file);
		Dialog info = trackInfo(0);
		// Exactly one request, for the status page, reached the server.
		assertEquals("[/7.html]", statusRequests.toString());
		// The row title, a blank line, then the song on the air.
		assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Evening Song", dialogText(info, R.id.title_text));
		final String status = dialogText(info, R.id.shoutcast_text);
		assertTrue(status, status.startsWith(support.app.getString(R.string.metadata_status_online)));
		// The listener line is formatted from the current (12) and unique (9) counts.
		assertTrue(status, status.contains(support.app.getString(R.string.metadata_current_listeners, 12, 9)));
		assertTrue(status, status.endsWith(support.app.getString(R.string.metadata_bitrate, 128)));
		closeInfo(info);
		info = trackInfo(1);
		assertEquals("A file", dialogText(info, R.id.title_text));
		assertEquals("Songs", dialogText(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
		// A page without the comma-separated fields, so the status cannot be read.
		adopt(serveStatusPage("<html><body>no status</body></html>"), "file:/none.mp3");
		Dialog info = trackInfo(0);
		assertEquals("Live", dialogText(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		closeInfo(info);
		info = trackInfo(0);
		assertEquals("Live", dialogText(info, R.id.title_text));
		// Still one request: the second lookup did not fetch the failed page again.
		assertEquals("[/7.html]", statusRequests.toString());
	}

	@Test
	public void managerBroadcastsExpandSaveAndLoadTheList() {
		// A load that finds no saved list makes the screen expand its arrays (and save them).
		manager("LOAD");
		// No saved list exists yet, so the load leads the screen to start an expand, and the
		// expanded list is written to the file.
		assertTrue(support.started.toString(), support.started.contains(P + "." + name + ".PlaylistManager.action.EXPAND"));
		assertTrue(new File(support.app.getFilesDir(), name + "_playlist.json").exists());
		assertEquals("Tone A|Tone B|Tone C|", ScreenTestSupport.rows(list()));
		// A fresh saved list is loaded, shown, handed to the service and saved again.
		support.started.clear();
		manager("LOAD");
		assertEquals("[" + P + "." + name + ".PlaylistManager.action.LOAD, " + P + "." + name
				+ ".PlaylistManager.action.SAVE]", support.started.toString());
		assertEquals("Tone A|Tone B|Tone C|", ScreenTestSupport.rows(list()));
		tapRow(2);
		assertEquals("Tone C", support.service.getCurrentItem().title);
	}

	@Test
	public void aListInAnotherOrderKeepsThePlayingTrack() {
		// tone_b is at row 0 in this list; once it plays, the next list puts it at index 1.
		handOver("tone_b.wav", "tone_a.wav");
		tapRow(0);
		handOver("tone_a.wav", "tone_b.wav", "tone_c.wav");
		// The current index follows the playing track to its new place rather than staying at 0.
		assertEquals(1, support.service.getPlaylist().getCurrentIndex());
		click(R.id.next);
		assertEquals("tone_c.wav", support.service.getCurrentItem().url);
	}

	@Test
	public void stateSurvivesRecreationAndStop() throws Exception {
		final Dialog info = trackInfo(1);
		assertEquals("Tone B", dialogText(info, R.id.title_text));
		// The service keeps running across recreation; only the screen object changes, so it is
		// fetched again.
		controller.recreate();
		screen = controller.get();
		support.pump();
		// Android shows the open dialog again (onCreateDialog, onPrepareDialog); Robolectric does not
		// restore managed dialogs, so that step is taken here.
		screen.showDialog(2);
		final Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored != info && restored.isShowing());
		assertEquals("Tone B", dialogText(restored, R.id.title_text));
		assertEquals("A short test tone at 523 Hz", dialogText(restored, R.id.description_text));
		closeInfo(restored);
		tapRow(2);
		controller.pause().stop();
		final SharedPreferences state = screen.getPreferences(Context.MODE_PRIVATE);
		// Stopping the screen stored the row tapped (2), the playing state and list index 0.
		assertEquals(2, state.getInt("currentTrack", -1));
		assertEquals("Playing", state.getString("playerState", null));
		assertEquals(0, state.getInt("listIndex", -1));
	}

	@Test
	public void serviceBroadcastsUpdateTheScreen() {
		tapRow(0);
		support.service.seekTo(4000);
		support.pump();
		assertEquals(4000, seekBar().getProgress());
		assertEquals("0:04", text(R.id.time_current));
		// Sends the service its own next action directly, outside the screen's buttons, to check
		// that the screen follows the service's broadcasts.
		support.service.onStartCommand(new Intent(support.service.getNextAction()), 0, 1);
		support.pump();
		assertEquals("Tone B", text(R.id.track_title));
		support.service.onStartCommand(new Intent(support.service.getPauseAction()), 0, 1);
		support.pump();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// what 1 and extra -1 appear in the shown message as "MediaPlayer error 1 (-1)".
		players.get(players.size() - 1).invokeErrorListener(1, -1);
		support.pump();
		assertEquals(support.app.getString(R.string.unable_to_play, "Tone B", "MediaPlayer error 1 (-1)"), text(R.id.track_title));
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private SeekBar seekBar() {
		return screen.findViewById(R.id.seekbar);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText(Dialog dialog, int id) {
		final TextView view = dialog.findViewById(id);
		// Checked first so that text of a hidden view is never compared by mistake.
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	private void tapRow(int row) {
		// The index counts laid-out child views, which match list rows here as the short list
		// starts at its first row.
		list().getChildAt(row).performClick();
		support.pump();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		support.pump();
	}

	private void idleFor(long millis) {
		// Moves the paused main looper's clock forward and runs the tasks that fall due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		support.pump();
	}

	/** Long-presses the row and picks "Track info": the progress dialog shows until the info dialog does. */
	private Dialog trackInfo(int row) throws InterruptedException {
		list().getChildAt(row).performLongClick();
		support.pump();
		final android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(support.app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// Counted right after the item click, before pumping, so index shown - 1 is the dialog
		// shown by the click itself even if the info dialog appears during the pump.
		final int shown = ShadowDialog.getShownDialogs().size();
		support.pump();
		assertTrue(ShadowDialog.getShownDialogs().get(shown - 1) instanceof ProgressDialog);
		// The info dialog is a support AlertDialog, unlike the framework one used for the context
		// menu, which tells the two apart; the wait covers a lookup that finishes off the main
		// thread.
		support.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Closes the info dialog with OK. Robolectric's showDialog prepares a dialog only when it creates
	 * it (Android prepares it at each show), so the dialog is also dropped for the next lookup.
	 */
	private void closeInfo(Dialog info) {
		((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2);
		support.pump();
	}

	/** Starts an action of the screen's PlaylistManager with the screen's file, as the screen does. */
	private void manager(String action) {
		try {
			// An explicit intent to the screen's manager class, named from the screen's simple
			// name.
			final Intent intent = new Intent(P + "." + name + ".PlaylistManager.action." + action, null, support.app,
					Class.forName(P + "." + name + "_PlaylistManager"));
			intent.putExtra(P + ".PlaylistManager.extra.FILENAME", name + "_playlist.json");
			// One day: 24 × 60 × 60 × 1000 = 86400000 ms, the age up to which a saved list counts
			// as fresh.
			intent.putExtra(P + ".PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			support.app.startService(intent);
		} catch (ClassNotFoundException e) {
			// A missing manager class fails the test instead of being skipped.
			throw new AssertionError(e);
		}
		support.pump();
	}

	/** The screen gets a list of its asset tones through its manager (saved, then loaded). */
	private void handOver(String... files) {
		handOver(files, files, new String[0], new String[0]);
	}

	/** The screen gets a list through its manager (saved, then loaded). */
	private void handOver(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Built under the folder name + "/test" with the title "test"; the varargs overload passes
		// empty descriptions and types.
		setManagerPlaylist(new Playlist.Builder(name + "/test", "test").addTracks(files, titles, descriptions, types).build());
		manager("SAVE");
		manager("LOAD");
	}

	/** The screen gets a list of a live stream and a file URL through its manager (saved, then loaded). */
	private void adopt(String streamUrl, String fileUrl) {
		handOver(new String[] {streamUrl, fileUrl}, new String[] {"Live", "A file"}, new String[] {"On the air", "From a file"},
				new String[] {"stream", "file"});
		assertEquals("Live|A file|", ScreenTestSupport.rows(list()));
	}

	/** A Shoutcast server on 127.0.0.1 whose 7.html is page; returns the URL of its stream. */
	private String serveStatusPage(final String page) throws IOException {
		// Port 0 lets the system pick a free port, read back below for the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records the path of every request, whatever page was asked for.
			statusRequests.add(exchange.getRequestURI().getPath());
			final byte[] body = page.getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			// The Content-Length is the body's byte length in UTF-8.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The stream URL points at this server, so the status lookup's request for /7.html reaches
		// the handler above.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}
}
