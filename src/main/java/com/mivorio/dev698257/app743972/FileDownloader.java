/*
 * An IntentService that downloads one URL per queued intent to a file path, reporting each stage
 * through broadcasts in the default category. onHandleIntent reads the extras and calls
 * downloadFile, which sends DOWNLOADING, progress and error broadcasts itself. The caller then
 * sends CANCELLED or DOWNLOADED. A cancel arrives through onStartCommand on the main thread and
 * sets the volatile cancelled flag and the listener's flag, which onProgress hands back to
 * HttpDownloader on each report. currentUri is shared by the worker thread and that cancel path,
 * and a Wi-Fi lock is held for the transfer.
 */
package com.mivorio.dev698257.app743972;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written from the main thread by a cancel or onDestroy and read by the worker thread once
	 * downloadFile returns, hence volatile.
	 */
	private volatile  boolean cancelled;
	ProgressBroadcaster progressListener;
	/**
	 * URI of the download now running; cancel intents are matched against it from the main thread.
	 */
	private volatile String currentUri;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel is handled in onStartCommand; it is only queued here because every intent is.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		// Set before the check below, so an error for a missing destination still carries the
		// source URI, which is null if the source is missing too.
		this.currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Defaults to true: an existing file is replaced unless the caller passes false.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		
		if (this.currentUri == null || toPath == null) {
			broadcastError(this.currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		
		File result = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancellation wins over a non-null result. With overwrite false and the file already
		// present, DOWNLOADED is sent with the existing path and nothing is fetched.
		if (cancelled) {
			broadcastCancelled(this.currentUri);
		} else if (result != null) {
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			broadcastFinished(this.currentUri, result.getAbsolutePath(), autoplay);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_CANCEL)){
					final String uri = intent.getStringExtra(EXTRA_FROM_URI);
					// A cancel with no URI extra stops whatever is running. One with a URI acts
					// only if it is non-empty and equals currentUri, so a cancel for "a" while "b"
					// downloads is ignored.
					if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
						cancelled = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						// The worker also broadcasts CANCELLED when downloadFile returns, so a
						// receiver can see it twice for one download.
						broadcastCancelled(this.currentUri);
						stopSelf();
					}
				}
			}
		}
		// Every intent, a cancel included, is queued by super for onHandleIntent, which skips
		// cancels.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Also flags the listener, so a transfer still running when the service is destroyed stops
		// sending progress.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Returns the target file on success, or when it exists and overwrite is false. Returns null
	 * after broadcasting an error on IOException. A directory destination such as "/sdcard/Music"
	 * with a source ending "song.mp3" resolves to "/sdcard/Music/song.mp3".
	 */
	private File downloadFile(final String from, final String to, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (from == null || to == null) {
			return null;
		}
		
		HttpURLConnection connection = null;
		File result = new File(to);
		if (result.isDirectory()) {
			// For a directory destination, a name is guessed from the source URL and the file goes
			// inside that directory.
			String filename = URLUtil.guessFileName(from, null, null); //todo - guess content type?
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			result = new File(result, filename);
		}
		if (!overwrite && result.exists()) {
			return result;
		}
		
		// Keeps the Wi-Fi radio fully on while the transfer runs.
		WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees it.
				wifiLock.setReferenceCounted(false);
				try {
					// If acquiring fails, the trace is printed and the download goes ahead without
					// the lock.
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					//TODO - show message?
					e.printStackTrace();
				}
			}
			
			final String toPath = result.getAbsolutePath();
			
			// Sent before connecting and carries the resolved file path, not the raw destination
			// argument.
			Intent downloadIntent = new Intent();
			downloadIntent.setAction(BROADCAST_DOWNLOADING);
			downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
			downloadIntent.putExtra(EXTRA_FROM_URI, from);
			downloadIntent.putExtra(EXTRA_TO_PATH, toPath);
			sendBroadcast(downloadIntent);
			
			// A fresh listener for each download, kept in a field so onStartCommand and onDestroy
			// can flag it.
			progressListener = new ProgressBroadcaster(from);
			
			if (from == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			connection = HttpDownloader.openConnection(from, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptable(connection, unacceptableMimeTypes)) {
					// Raised as a FileNotFoundException, an IOException, so a rejected content
					// type takes the same error-broadcast path.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(connection, result, progressListener);
			}
		} catch (IOException e) {
	         e.printStackTrace();
	         broadcastError(from, e.getMessage());
	         return null;
	     } finally {
	    	 // Runs on every exit, the error return included; isHeld covers an acquire that
	    	 // failed.
	    	 if (wifiLock != null && wifiLock.isHeld()) {
	    		 wifiLock.release();
	    	 }
	     }
		
		return result;
	}
	
	/**
	 * totalBytes adds up the counts from onBytesWritten, and each onProgress sends that running
	 * total with the reported progress. After two writes of 4096 bytes, the total sent is 8192.
	 */
	private final class ProgressBroadcaster implements HttpDownloader.ProgressListener {
		private String fromUri;
		private long totalBytes;
		boolean cancelled;
		
		ProgressBroadcaster(String from) {
			this.fromUri = from;
		}
		
		@Override
		public final boolean onProgress(long progress) {
			if (!cancelled) {
				broadcastProgress(fromUri, progress, totalBytes);
			}
			// Returns the flag so the downloader learns of a cancel on its next progress report.
			return cancelled;
		}

		@Override
		public final void onBytesWritten(long count) {
			totalBytes += count;
		}
	}
	
	//Start ------------------- broadcasts ------------------- //
	private static final String EXTRA_FROM_URI = "com.mivorio.dev698257.app743972.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev698257.app743972.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev698257.app743972.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev698257.app743972.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev698257.app743972.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev698257.app743972.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev698257.app743972.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev698257.app743972.extra.TOTAL_BYTES";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev698257.app743972.extra.AUTOPLAY";
	private static final String ACTION_CANCEL = "com.mivorio.dev698257.app743972.FileDownloader.action.CANCEL";
	private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev698257.app743972.FileDownloader.broadcast.CANCELLED";
	
	private void broadcastProgress(String from, long progress, long total) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		intent.putExtra(EXTRA_TOTAL_BYTES, total);
		sendBroadcast(intent);
	}
	private void broadcastFinished(String from, String to, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}
	private void broadcastCancelled(String from) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
	/**
	 * errorMessage is null when the exception carries no message.
	 */
	private void broadcastError(String from, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
	//Finish ------------------- broadcasts ------------------- //
}
