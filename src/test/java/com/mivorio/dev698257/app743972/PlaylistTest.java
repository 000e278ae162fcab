/*
 * Checks Playlist's play order, storage and expansion on small lists of asset tones. Each test
 * sets the list's own state (current index, repeatMode, shuffleMode) and reads back where advance
 * or previous lands, or what a saved and reloaded copy holds. Another test builds a list from a
 * real .m3u written to the cache folder, and one round-trips an AudioItem through a Parcel.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/** Playlist's rules: advance by repeat mode, shuffle, the JSON file and .m3u expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds count asset tracks named tone_0.wav up to tone_(count-1).wav, so each URL names its
	 * index; empty title and description arrays are passed in.
	 */
	private static Playlist tones(int count) {
		final String[] files = new String[count];
		final String[] types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "tone_" + i + ".wav";
			types[i] = "asset";
		}
		return new Playlist.Builder("Audio262343/list", "list").addTracks(files, new String[0], new String[0], types).build();
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		final Playlist list = tones(3);
		list.setCurrentIndex(2);
		// With the default repeat mode, COMPLETED on the last of three tracks gives null and
		// leaves the index at 2 rather than wrapping.
		assertNull(list.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays tone_2.wav on COMPLETED, yet a MANUAL step still runs off the end and
		// gives null.
		assertEquals("tone_2.wav", list.advance(Playlist.AdvanceReason.COMPLETED).url);
		assertNull(list.advance(Playlist.AdvanceReason.MANUAL));

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
		list.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysEachOtherOnce() {
		final Playlist list = tones(8);
		list.setCurrentIndex(5);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling while track 5 plays must keep 5 current, so the shuffled order starts from the
		// playing track.
		list.shuffle();
		assertEquals(5, list.getCurrentIndex());
		final Set<Integer> played = new HashSet<Integer>();
		// Steps MANUAL until null; 7 distinct indices without 5 mean each of the other 7 of 8
		// tracks came up and the current one did not come back.
		while (list.advance(Playlist.AdvanceReason.MANUAL) != null) {
			played.add(list.getCurrentIndex());
		}
		assertEquals(7, played.size());
		assertFalse(played.contains(5));
	}

	@Test
	public void storeRoundTripsTheListThroughItsJsonFile() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final Playlist list = tones(8);
		list.getItem(1).artist = "Band";
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.setCurrentIndex(2);
		list.shuffle();
		new Playlist.PlaylistStore(list).save(context, "list.json");

		final Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(context, "list.json");
		final Playlist loaded = store.createPlaylist(context);
		assertTrue(loaded.matches(list));
		assertTrue(System.currentTimeMillis() - store.timestamp < 60000);
		assertEquals("Band", loaded.getItem(1).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// a shuffled list goes on in the order it was saved with
		for (int i = 0; i < 7; i++) {
			// Both lists stand at index 2 of 8, so 7 MANUAL steps run through all remaining
			// shuffled tracks in the saved order.
			assertEquals(list.advance(Playlist.AdvanceReason.MANUAL).url, loaded.advance(Playlist.AdvanceReason.MANUAL).url);
		}

		final Playlist.PlaylistStore missing = new Playlist.PlaylistStore();
		try {
			// Loading a file never saved must throw; the catch then checks that the store marks
			// itself failed, and a normal return reaches the AssertionError.
			missing.load(context, "none.json");
			throw new AssertionError("loaded a missing file");
		}
		catch (FileNotFoundException expected) {
			assertTrue(missing.isFailed());
		}
	}

	@Test
	public void remoteM3uEntriesBecomeFilesAndStreams() throws Exception {
		final File m3u = new File(RuntimeEnvironment.getApplication().getCacheDir(), "radio.m3u");
		final FileOutputStream out = new FileOutputStream(m3u);
		// Two entries: a live http stream with length -1, and a relative path whose EXTINF gives
		// length 120 and "Band - Song".
		out.write("#EXTM3U\n#EXTINF:-1,Radio\nhttp://radio.example/live\n#EXTINF:120,Band - Song\nsongs/song.mp3\n".getBytes("UTF-8"));
		out.close();
		final Playlist list = new Playlist.Builder("Audio262338/list", "list").addTracks(new String[] { m3u.toURI().toString() },
				new String[] { "Radio list" }, new String[] { "from the net" }, new String[] { "playlist" }).build();
		assertEquals(2, list.size());
		assertTrue(list.getItem(0).source.isLiveStream());
		assertTrue(list.getItem(1).isDownloadable());
		// The relative songs/song.mp3 resolves against the m3u's own folder.
		assertEquals(new File(m3u.getParentFile(), "songs/song.mp3").toURI().toString(), list.urlAt(1));
		// "Band - Song" splits at " - " into artist and title, while the description comes from
		// the list entry that named the m3u.
		assertEquals("Band", list.getItem(1).artist);
		assertEquals("Song", list.getItem(1).title);
		assertEquals("from the net", list.getItem(1).description);
	}

	@Test
	public void missingPlaylistEntryFailsTheBuild() {
		final Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.key = "Audio262338/list";
		// gone.m3u cannot be expanded, so build gives null for the whole list rather than a list
		// holding just the tone.
		assertNull(builder.addTracks(new String[] { "tone_a.wav", "gone.m3u" }, new String[0], new String[0],
				new String[] { "asset", "playlist" }).build());
		// isExpandable reads the types and files resource arrays; the Audio262338 pair must count
		// as expandable and the Audio262343 pair must not.
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio262338_track_types, R.array.Audio262338_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio262343_track_types, R.array.Audio262343_track_files));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		final AudioItem item = new AudioItem(AudioItem.Source.STREAM, "http://radio.example/live", "Radio", "live");
		item.year = "1999";
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// year is set after construction, so it is checked on its own; the copy must also differ
		// from the empty item.
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("1999", copy.year);
		assertFalse(copy.matches(AudioItem.empty()));
	}
}
