package com.mivorio.dev698257.app743972;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths off the main thread, then tells the callback on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		/** success is true when every path was deleted. */
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			deleted = new File(path).delete() && deleted;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		if (callback != null) {
			callback.onResult(deleted);
		}
	}
}
