/*
 * Drives Audio262338_PlaylistManager through its LOAD, EXPAND, SAVE and CANCEL jobs as its screen
 * would. Each intent goes through startService, then Robolectric's buildIntentService runs the
 * queued intent on the test thread, and only the broadcasts of that job are collected with their
 * action prefix removed. The manager's playlist and status are read and set through static calls,
 * so setUp clears the playlist before every test. The cancel test calls onStartCommand and
 * onHandleIntent by hand to keep the main thread's cancel ahead of the worker's jobs.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs of a PlaylistManager (the five are near copies; this is Audio262338's), started by intent as its screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions are PM + "action." + name and broadcasts PM + "broadcast." + name.
	 */
	private static final String PM = "com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev698257.app743972.PlaylistManager.extra.";
	private static final String FILE = "Audio262338_playlist.json";
	/**
	 * The list id that the screen builds: its folder, "/playlist_743972_698257_" and the screen's
	 * digits.
	 */
	private static final String KEY = "Audio262338/playlist_743972_698257_262338";

	private Application app;
	/**
	 * Holds the broadcasts of the latest run only, so tests read extras such as STATUS from
	 * sent.get(0).
	 */
	private final List<Intent> sent = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The playlist is held statically, so without this one test's list would reach the next.
		Audio262338_PlaylistManager.setPlaylist(null);
	}

	private Intent intent(String action) {
		return new Intent(PM + "action." + action, null, app, Audio262338_PlaylistManager.class);
	}

	/** startService as the screen does, then the manager's worker job on this thread; gives the broadcast actions. */
	private List<String> run(Intent intent) {
		app.startService(intent);
		// The shadow's broadcast list grows over the whole test, so this count marks where this
		// job's broadcasts begin.
		final int before = shadowOf(app).getBroadcastIntents().size();
		// getNextStartedService gives the intent that startService queued, and handleIntent runs
		// the job at once on this thread.
		Robolectric.buildIntentService(Audio262338_PlaylistManager.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		final List<Intent> all = shadowOf(app).getBroadcastIntents();
		final List<String> actions = new ArrayList<String>();
		sent.clear();
		for (Intent broadcast : all.subList(before, all.size())) {
			sent.add(broadcast);
			// For example PM + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED".
			actions.add(broadcast.getAction().substring(PM.length() + "broadcast.".length()));
		}
		return actions;
	}

	private Intent load() {
		final Intent intent = intent("LOAD");
		intent.putExtra(EXTRA + "FILENAME", FILE);
		// 86400000 ms is 24 hours, the age past which a saved list counts as stale.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		return intent;
	}

	private Intent expand(boolean save) {
		final Playlist.Builder builder = new Playlist.Builder(app);
		// Key and AUTOMATIC mode are set before build, and EXPAND works on the list handed over by
		// setPlaylist.
		builder.key = KEY;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		Audio262338_PlaylistManager.setPlaylist(builder.build());
		final Intent intent = intent("EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio262338_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio262338_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio262338_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio262338_track_types);
		intent.putExtra(EXTRA + "FILENAME", FILE);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
		return intent;
	}

	private PlaylistStatus status() {
		return Audio262338_PlaylistManager.getStatus(app);
	}

	@Test
	public void loadTellsFreshStaleAndMissingApart() throws Exception {
		// With no saved file the load fails with the status NOT_FOUND.
		assertEquals("[PLAYLIST_NOT_LOADED]", run(load()).toString());
		assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

		new Playlist.PlaylistStore(new Playlist.Builder(KEY, "list").addTracks(new String[] { "tone_a.wav" },
				new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build()).save(app, FILE);
		assertEquals("[PLAYLIST_LOADED]", run(load()).toString());
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals("tone_a.wav", Audio262338_PlaylistManager.getPlaylist().urlAt(0));

		final File file = new File(app.getFilesDir(), FILE);
		final long saved = new org.json.JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getLong("timestamp");
		// Every occurrence of the timestamp's digits is replaced by a value 25 hours (90000000 ms)
		// earlier, one hour past the maximum age.
		final String old = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replace(String.valueOf(saved), String.valueOf(saved - 25 * 3600 * 1000L));
		final FileOutputStream out = new FileOutputStream(file);
		out.write(old.getBytes(StandardCharsets.UTF_8));
		out.close();
		// A stale list is not loaded, and STALE is given as the reason.
		assertEquals("[PLAYLIST_NOT_LOADED]", run(load()).toString());
		assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandReadsTheArraysAndSavesOnlyWhenAsked() {
		assertEquals("[PLAYLIST_EXPANDED]", run(expand(false)).toString());
		assertEquals(PlaylistStatus.EXPANDED, status());
		// Without SAVE_AFTER_EXPANDING no file is written.
		assertFalse(new File(app.getFilesDir(), FILE).exists());
		final Playlist expanded = Audio262338_PlaylistManager.getPlaylist();
		assertEquals(KEY, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Audio262338", expanded.folder);
		// two asset tracks, then the two that more_tones.m3u lists
		assertEquals(4, expanded.size());
		assertEquals("Tone D", expanded.getItem(3).title);
		assertEquals("tone_d.wav", expanded.urlAt(3));

		// With saving asked for, the expand and save broadcasts come in that order.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand(true)).toString());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(new File(app.getFilesDir(), FILE).exists());

		final Intent withoutTitles = expand(false);
		withoutTitles.removeExtra(EXTRA + "TITLES_RES_ID");
		// Without the titles array id the expand fails and sets ERROR_EXPANDING.
		assertEquals("[ERROR]", run(withoutTitles).toString());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void saveWritesTheCurrentList() {
		final Intent save = intent("SAVE");
		save.putExtra(EXTRA + "FILENAME", FILE);
		// setUp left no playlist, so there is nothing to save and the status becomes ERROR_SAVING.
		assertEquals("[ERROR]", run(save).toString());
		assertEquals(PlaylistStatus.ERROR_SAVING, status());

		// Even a list with no tracks is saved.
		Audio262338_PlaylistManager.setPlaylist(new Playlist.Builder(KEY, "list").build());
		assertEquals("[PLAYLIST_SAVED]", run(save).toString());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void cancelDropsTheLoadAndExpandThatFollow() {
		final Intent cancel = intent("CANCEL");
		app.startService(cancel);
		final Audio262338_PlaylistManager manager = Robolectric.buildIntentService(Audio262338_PlaylistManager.class, cancel).create().get();
		// onStartCommand on the main thread, as the system calls it; then the worker's next jobs
		manager.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// The load that follows the cancel is dropped, with CANCELLED_LOADING and an ERROR
		// broadcast last.
		manager.onHandleIntent(load());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		final List<Intent> all = shadowOf(app).getBroadcastIntents();
		assertEquals(PM + "broadcast.ERROR", all.get(all.size() - 1).getAction());

		final int before = all.size();
		manager.onHandleIntent(expand(true));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		final List<Intent> afterExpand = shadowOf(app).getBroadcastIntents();
		// The cancel still holds for the expand: exactly one broadcast, carrying
		// CANCELLED_EXPANDING, and no save despite SAVE_AFTER_EXPANDING being true.
		assertEquals(before + 1, afterExpand.size());
		assertEquals("CANCELLED_EXPANDING", afterExpand.get(before).getStringExtra(EXTRA + "STATUS"));
	}
}
