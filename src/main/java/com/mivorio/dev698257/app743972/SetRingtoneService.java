package com.mivorio.dev698257.app743972;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, the notification sound or the alarm sound. The intent carries the
 * AudioItem (AUDIO_ITEM), the assets folder of its playlist (AUDIO_FOLDER) and the RingtoneManager
 * type (RINGTONE_TYPE: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track is copied to the
 * shared Ringtones, Notifications or Alarms folder, registered in MediaStore as that kind of sound
 * and set as the default one; then RINGTONE_SET is broadcast, or ERROR when any step fails. Setting
 * the default needs the write-settings access that the screens ask for first.
 */
public class SetRingtoneService extends IntentService {

	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev698257.app743972.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev698257.app743972.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.mivorio.dev698257.app743972.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The screens send no live stream (it has no end to copy).
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		boolean set = false;
		try {
			final Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		} catch (IOException | RuntimeException e) {
			// No storage, an unreadable track, or no access to the settings.
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.setPackage(getPackageName());
		sendBroadcast(broadcast);
	}

	/** The shared folder for a RingtoneManager type. */
	private static String getFolder(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Copies the track into the shared folder of its type and enters it in MediaStore as that kind
	 * of sound (an earlier copy of the same name is overwritten); gives its MediaStore URI.
	 */
	private Uri store(AudioItem item, String assetFolder, int type) throws IOException {
		final String folder = getFolder(type);
		final String name = Uri.parse(item.url).getLastPathSegment();
		final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString()).toLowerCase(Locale.US);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		final ContentResolver resolver = getContentResolver();
		final InputStream in = openTrack(item, assetFolder);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore makes the file, the copy goes through its URI.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/");
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				final Uri uri = findOrInsert(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
						new String[] { folder + "/", name }, values);
				copy(in, resolver.openOutputStream(uri, "wt"));
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, values, null, null);
				return uri;
			}
			final File directory = Environment.getExternalStoragePublicDirectory(folder);
			directory.mkdirs();
			final File file = new File(directory, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			return findOrInsert(MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, values);
		} finally {
			in.close();
		}
	}

	/** Updates the shared audio entry that the selection finds, or inserts one. */
	private Uri findOrInsert(String selection, String[] selectionArgs, ContentValues values) {
		final ContentResolver resolver = getContentResolver();
		final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID }, selection, selectionArgs, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				final Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
				resolver.update(uri, values, null, null);
				return uri;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return resolver.insert(table, values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/** An asset is read from the playlist's assets folder, a file URL from where it points. */
	private InputStream openTrack(AudioItem item, String assetFolder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(assetFolder.length() > 0 ? assetFolder + "/" + item.url : item.url);
		}
		return new URL(item.url).openStream();
	}
}
