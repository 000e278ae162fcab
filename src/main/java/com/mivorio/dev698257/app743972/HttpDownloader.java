package com.mivorio.dev698257.app743972;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/** HTTP downloads to a file, as FileDownloader runs them on its worker thread. */
public final class HttpDownloader {

	/** Told of a running download. */
	public interface ProgressListener {
		/** progress is the number of bytes received so far; returning true stops the download. */
		boolean onProgress(long progress);

		/** count is the number of bytes just written to the file. */
		void onBytesWritten(long count);
	}

	private static final int BUFFER_SIZE = 8192;

	private HttpDownloader() {
	}

	/**
	 * A GET of url, set up but not yet connected. accept and userAgent are sent when not null.
	 * Throws for a url that is not http or https.
	 */
	public static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		final URLConnection connection = new URL(url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP url: " + url);
		}
		final HttpURLConnection http = (HttpURLConnection) connection;
		http.setConnectTimeout(connectTimeout);
		http.setReadTimeout(readTimeout);
		if (accept != null) {
			http.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			http.setRequestProperty("User-Agent", userAgent);
		}
		return http;
	}

	/**
	 * True when the response's content type, without its parameters, is one of mimeTypes (case is
	 * ignored). This connects. An unacceptable response is disconnected, as nobody will read it.
	 */
	public static boolean isUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		if (type == null) {
			return false;
		}
		final int semicolon = type.indexOf(';');
		type = ((semicolon >= 0) ? type.substring(0, semicolon) : type).trim();
		for (String mimeType : mimeTypes) {
			if (type.equalsIgnoreCase(mimeType)) {
				connection.disconnect();
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to the file. A response other than 2xx throws. When the listener
	 * stops the download, or reading or writing fails, the partial file is deleted, so it is never
	 * taken for a whole one. The connection is disconnected in every case.
	 */
	public static void download(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		try {
			final int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			}
			final InputStream in = new BufferedInputStream(connection.getInputStream());
			boolean complete = false;
			try {
				final OutputStream out = new FileOutputStream(file);
				try {
					final byte[] buffer = new byte[BUFFER_SIZE];
					long received = 0;
					int count;
					while ((count = in.read(buffer)) != -1) {
						received += count;
						// Asked before each write, so a stopped download writes nothing more.
						if (listener != null && listener.onProgress(received)) {
							break;
						}
						out.write(buffer, 0, count);
						if (listener != null) {
							listener.onBytesWritten(count);
						}
					}
					complete = (count == -1);
				} finally {
					out.close();
				}
			} finally {
				in.close();
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
