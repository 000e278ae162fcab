/*
 * Runs SetRingtoneService the way the screens do: a startService intent carries an AudioItem, an
 * asset folder and a RingtoneManager type, and the job is then handled on the test thread. The
 * action of the last broadcast reports the outcome. One test checks that the asset becomes the
 * default notification sound, the other that a missing asset gives an error.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

/** SetRingtoneService, started by intent as the screens start it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Prefix shared by the service's extra names and its broadcast actions.
	 */
	private static final String P = "com.mivorio.dev698257.app743972.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();

	/** startService as the screens do, then the service's job; gives its last broadcast's action. */
	private String run(AudioItem item, int type) {
		final Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "Audio262338");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		app.startService(intent);
		// Under Robolectric, startService only queues the intent; here it is taken back from the
		// shadow application and handled, so the job has finished before the broadcasts are read.
		Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		return broadcasts.get(broadcasts.size() - 1).getAction();
	}

	@Test
	public void setsAnAssetAsNotificationSound() throws Exception {
		final AudioItem item = new AudioItem(AudioItem.Source.ASSET, "tone_a.wav", "Tone A", "");
		assertEquals(P + "RINGTONE_SET", run(item, RingtoneManager.TYPE_NOTIFICATION));
		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// The AUDIO_FOLDER extra places the item's file under Audio262338/ in the assets, so the
		// stored sound must match those bytes exactly.
		try (InputStream asset = app.getAssets().open("Audio262338/tone_a.wav");
				InputStream copy = app.getContentResolver().openInputStream(sound)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
		try (Cursor entry = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION}, null, null, null)) {
			assertTrue(entry.moveToFirst());
			// The copy must be listed in MediaStore under the Notifications folder and flagged as
			// a notification sound.
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", entry.getString(0));
			assertEquals(1, entry.getInt(1));
		}
	}

	@Test
	public void aTrackThatCannotBeReadIsAnError() {
		final AudioItem item = new AudioItem(AudioItem.Source.ASSET, "missing.wav", "Missing", "");
		assertEquals(P + "ERROR", run(item, RingtoneManager.TYPE_RINGTONE));
		// On error no default ringtone is set, so the lookup gives null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}
}
