package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** The jobs of shared/jobs.md on Audio262338, started from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Audio262338Test {

	private static final String ACTION = "com.mivorio.dev698257.app743972.Audio262338.PlaylistManager.action.";

	private ScreenTestSupport support;

	@Before
	public void setUp() {
		Audio262338_PlaylistManager.setPlaylist(null);
		support = new ScreenTestSupport();
	}

	private Audio262338 launch() {
		return support.launch(Audio262338.class).get();
	}

	private void tapRow(Audio262338 screen, int position) {
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
		support.pump();
	}

	private static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Long press on the row, then its "Track info" entry; the lookup's dialog is left showing. */
	private void openTrackInfo(Audio262338 screen, int position) {
		assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performLongClick());
		final AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(support.app.getString(R.string.audio_context_menu_track_info), contextMenu.getListView().getAdapter().getItem(0).toString());
		shadowOf(contextMenu).clickOnItem(0);
	}

	@Test
	public void s1_opensWithTitleListAndControls() {
		final int events = a.events.size();
		final Audio262338 screen = launch();
		assertEquals(support.app.getString(R.string.Audio262338_activity_title), screen.getSupportActionBar().getTitle());
		assertEquals("Tone A|Tone B|Tone C|Tone D|", ScreenTestSupport.rows((RecyclerView) screen.findViewById(R.id.recycler)));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_total));
		boolean pageView = false;
		for (a.Event event : a.events.subList(events, a.events.size())) {
			pageView |= event.name.equals("page_view") && "Audio".equals(event.params.get("activity_type"));
		}
		assertTrue(pageView);
	}

	@Test
	public void p1_tapOnRowPlaysTheTrack() {
		final Audio262338 screen = launch();
		tapRow(screen, 1);
		assertTrue(support.service.isPlaying());
		assertEquals("Tone B", support.service.getCurrentItem().title);
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(ScreenTestSupport.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:05", text(screen, R.id.time_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(screen, R.id.time_current));
		assertTrue(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).isActivated());
	}

	@Test
	public void p2_controlButtonsSeekBarAndBlinkingTime() {
		final Audio262338 screen = launch();
		tapRow(screen, 0);
		screen.findViewById(R.id.pause).performClick();
		support.pump();
		assertTrue(support.service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		final View time = screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		screen.findViewById(R.id.next).performClick();
		support.pump();
		assertEquals("Tone B", support.service.getCurrentItem().title);
		screen.findViewById(R.id.play).performClick();
		support.pump();
		assertTrue(support.service.isPlaying());
		screen.findViewById(R.id.prev).performClick();
		support.pump();
		assertEquals("Tone A", support.service.getCurrentItem().title);
		final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		support.pump();
		assertEquals(3000, support.service.getPosition());
		assertEquals("0:03", text(screen, R.id.time_current));
	}

	@Test
	public void p3_shuffleAndRepeatIndicatorsAndSubmenus() {
		final Audio262338 screen = launch();
		final SharedPreferences modes = support.app.getSharedPreferences("com.mivorio.dev698257.app743972.AudioActivity", 0);
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(support.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, support.service.getRepeatMode());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(support.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, support.service.getShuffleMode());
		final Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, support.service.getShuffleMode());
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		// With repeat all, the last track's end starts the first one.
		tapRow(screen, 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenTestSupport.TRACK_MILLIS + 100));
		support.pump();
		assertEquals("Tone A", support.service.getCurrentItem().title);
		assertTrue(support.service.isPlaying());
	}

	@Test
	public void p4_optionsMenuStopGotoAndRefresh() {
		final Audio262338 screen = launch();
		tapRow(screen, 0);
		final Menu menu = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		support.pump();
		assertTrue(support.service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals(support.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		support.started.clear();
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		support.pump();
		assertEquals(ACTION + "EXPAND", support.started.get(0));
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("Tone A|Tone B|Tone C|Tone D|", ScreenTestSupport.rows((RecyclerView) screen.findViewById(R.id.recycler)));
	}

	@Test
	public void p5_trackInfoOfAnAssetReadsItsTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio262338/tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		final Audio262338 screen = launch();
		openTrackInfo(screen, 0);
		final Dialog progress = shadowOf(screen).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		support.waitFor(() -> shadowOf(screen).getDialogById(2) != null);
		// removeDialog(3) closed the progress dialog (Robolectric only forgets it).
		assertNull(shadowOf(screen).getDialogById(3));
		final Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Test Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void p6_expandAndSaveFirstThenLoadTheFreshList() {
		final ActivityController<Audio262338> first = support.launch(Audio262338.class);
		assertEquals(ACTION + "LOAD", support.started.get(0));
		assertTrue(support.started.contains(ACTION + "EXPAND"));
		assertTrue(new File(support.app.getFilesDir(), "Audio262338_playlist.json").isFile());
		first.pause().stop().destroy();
		support.pump();
		Audio262338_PlaylistManager.setPlaylist(null);
		support.started.clear();
		final Audio262338 second = launch();
		assertEquals(ACTION + "LOAD", support.started.get(0));
		assertFalse(support.started.contains(ACTION + "EXPAND"));
		assertEquals("Tone A|Tone B|Tone C|Tone D|", ScreenTestSupport.rows((RecyclerView) second.findViewById(R.id.recycler)));
	}

	@Test
	public void p7_stateSurvivesPauseAndRecreation() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(support.asset("Audio262338/tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
		final ActivityController<Audio262338> controller = support.launch(Audio262338.class);
		tapRow(controller.get(), 2);
		controller.pause();
		final SharedPreferences saved = controller.get().getPreferences(0);
		assertEquals("Playing", saved.getString("playerState", null));
		assertEquals(2, saved.getInt("currentTrack", -1));
		assertEquals(0, saved.getInt("listIndex", -1));
		controller.resume();
		openTrackInfo(controller.get(), 0);
		support.waitFor(() -> shadowOf(controller.get()).getDialogById(2) != null);
		controller.recreate();
		support.pump();
		final Audio262338 screen = controller.get();
		assertTrue(screen.showingTrackInfo);
		assertEquals("Test Artist", screen.infoArtist);
		assertEquals("Tone C", text(screen, R.id.track_title));
		// Android shows the open dialog again, as showDialog does (Robolectric does not restore it).
		screen.showDialog(2);
		final Dialog info = shadowOf(screen).getDialogById(2);
		assertEquals("Tone A", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Test Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
	}

	@Test
	public void p8_serviceBroadcastsUpdateTheScreen() throws IOException {
		ShadowMediaPlayer.addException(support.asset("Audio262338/tone_b.wav"), new IOException("unreadable"));
		final Audio262338 screen = launch();
		tapRow(screen, 0);
		support.service.seekTo(4000);
		support.pump();
		assertEquals(4000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:04", text(screen, R.id.time_current));
		tapRow(screen, 1);
		assertTrue(support.service.isStopped());
		assertEquals(support.app.getString(R.string.unable_to_play, "Tone B", "unreadable"), text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}
}
