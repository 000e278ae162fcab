package com.mivorio.dev698257.app743972;

import android.os.Environment;

public final class ExternalStorage {

	private ExternalStorage() {
	}

	/** True when external storage, where the audio cache lives, is mounted for reading and writing. */
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
