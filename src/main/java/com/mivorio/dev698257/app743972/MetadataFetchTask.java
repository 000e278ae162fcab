package com.mivorio.dev698257.app743972;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Reads the status of a live stream's Shoutcast server. execute takes the stream's URL; the
 * server's status page is 7.html beside it (http://host:8000/;stream.mp3 gives
 * http://host:8000/7.html), whose body is one line:
 * currentListeners,status,peak,max,unique,bitrate,song title.
 */
public final class MetadataFetchTask extends AsyncTask<String, Object, ShoutcastInfo> implements TrackInfoTask {

	/** Gets the result on the main thread. */
	public interface ResultListener {

		void onResult(ShoutcastInfo info);

		/**
		 * url is the stream URL whose 7.html failed; the screens keep it (lastBadHtml) so that
		 * they do not fetch that page again. onResult(ShoutcastInfo.empty()) follows.
		 */
		void onError(String url, int code);
	}

	/** The page holds no body with seven comma-separated fields. */
	static final int ERROR_NO_STATUS_LINE = -1;
	/** No page: the server could not be reached or answered with another HTTP status than 200. */
	static final int ERROR_REQUEST_FAILED = -2;
	/** One of the six numbers on the status line is not a number. */
	static final int ERROR_NOT_A_NUMBER = -3;

	/** A stream server may answer with the stream itself: read no more than a status page needs. */
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	private static final int TIMEOUT_MILLIS = 15000;

	private ResultListener listener;
	private String url;
	private int errorCode;

	public MetadataFetchTask(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected final ShoutcastInfo doInBackground(String... urls) {
		url = urls[0];
		final String page;
		try {
			page = readPage(new URL(new URL(url), "7.html"));
		} catch (IOException e) {
			errorCode = ERROR_REQUEST_FAILED;
			return null;
		}
		final int bodyTag = page.toLowerCase(Locale.US).indexOf("<body");
		final int start = page.indexOf('>', bodyTag) + 1;
		final int end = page.toLowerCase(Locale.US).indexOf("</body>", start);
		final String[] fields = bodyTag < 0 || start == 0 || end < 0 ? new String[0] : page.substring(start, end).trim().split(",", 7);
		if (fields.length < 7) {
			errorCode = ERROR_NO_STATUS_LINE;
			return null;
		}
		final int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			errorCode = ERROR_NOT_A_NUMBER;
			return null;
		}
		// The server writes the title HTML-escaped (&amp; for &).
		final String songTitle = Html.fromHtml(fields[6]).toString().trim();
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
	}

	private static String readPage(URL pageUrl) throws IOException {
		final URLConnection connection = pageUrl.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// Shoutcast gives 7.html only to browsers; other clients get the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection instanceof HttpURLConnection
					&& ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + pageUrl);
			}
			final InputStream in = connection.getInputStream();
			try {
				final ByteArrayOutputStream page = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int n;
				while (page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
					page.write(buffer, 0, n);
				}
				return page.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(ShoutcastInfo info) {
		// A cancelled task never delivers its result.
		if (isCancelled() || listener == null) {
			return;
		}
		if (info == null) {
			listener.onError(url, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onResult(info);
	}
}
