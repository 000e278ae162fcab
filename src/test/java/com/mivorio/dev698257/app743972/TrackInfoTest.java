/*
 * Exercises three background lookups, each an AsyncTask whose result reaches a listener through
 * the main looper. MetadataFetchTask reads a stream server's status page, FileInfoTask reads a
 * file's tags and MetadataLoader reads an asset's tags. A local HTTP server plays the stream
 * server and records each path requested, while ShadowMediaMetadataRetriever supplies tags or
 * exceptions per data source. Every callback lands in one ordered list, so each test checks both
 * what arrived and how many calls came.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The three track info lookups: a live stream's status page, a file's tags, an asset's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Only serveStatusPage sets this; stopServer checks for null because the tag tests never start
	 * a server.
	 */
	private HttpServer server;
	private final List<String> requested = new ArrayList<String>();
	/**
	 * Every callback in arrival order: a ShoutcastInfo or MediaMetadata object, or url, a space
	 * and the code for an error.
	 */
	private final List<Object> calls = new ArrayList<Object>();

	private final Recorder recorder = new Recorder();

	private final class Recorder implements MetadataFetchTask.ResultListener, MetadataCallback {
		@Override
		public void onResult(ShoutcastInfo info) {
			calls.add(info);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}

		@Override
		public void onMetadata(MediaMetadata metadata) {
			calls.add(metadata);
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves page as 7.html on a 127.0.0.1 server; returns the URL of a stream beside it. */
	private String serveStatusPage(final String page) throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requested.add(exchange.getRequestURI().getPath());
				final byte[] body = page.getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// Nothing serves /;stream.mp3 as such; the status-page test expects the task to request
		// /7.html on the same host instead.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Waits for the background part, then runs the delivery queued on the main looper. */
	private static void finish(AsyncTask<String, ?, ?> task) throws Exception {
		// get waits for doInBackground; onPostExecute is posted to the main looper, so idle runs
		// it before the asserts.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageReachesResultListener() throws Exception {
		final String stream = serveStatusPage("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Artist &amp; Band - Song, Live</body></html>");
		final MetadataFetchTask task = new MetadataFetchTask(recorder);
		task.execute(new String[] { stream });
		finish(task);

		// Exactly one request, for /7.html, means the task derives the status page from the stream
		// URL.
		assertEquals("[/7.html]", requested.toString());
		assertEquals(1, calls.size());
		final ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.status);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist & Band - Song, Live", info.getSongTitle());
	}

	@Test
	public void pageWithoutStatusLineIsErrorMinusOne() throws Exception {
		final String stream = serveStatusPage("<html><body>Server is restarting</body></html>");
		final MetadataFetchTask task = new MetadataFetchTask(recorder);
		task.execute(new String[] { stream });
		finish(task);

		assertEquals(2, calls.size());
		// A page without a status line reports error -1 for the stream URL, then still delivers
		// the shared empty ShoutcastInfo.
		assertEquals(stream + " -1", calls.get(0));
		assertSame(ShoutcastInfo.empty(), calls.get(1));
	}

	@Test
	public void fileTagsReachMetadataCallback() throws Exception {
		final String path = "/sdcard/Music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final FileInfoTask task = new FileInfoTask(recorder);
		task.execute(new String[] { "file://" + path });
		finish(task);

		assertEquals(1, calls.size());
		final MediaMetadata metadata = (MediaMetadata) calls.get(0);
		assertEquals("Song", metadata.title);
		// No artist tag: the album artist stands in.
		assertEquals("Band", metadata.artist);
		assertEquals("Album", metadata.album);
		assertEquals("1999", metadata.year);
	}

	@Test
	public void unreadableFileGivesEmpty() throws Exception {
		final String path = "/sdcard/Music/broken.mp3";
		// Reading this path throws, and the task must turn that into the shared empty
		// MediaMetadata rather than an error call.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
		final FileInfoTask task = new FileInfoTask(recorder);
		task.execute(new String[] { path });
		finish(task);

		assertEquals(1, calls.size());
		assertSame(MediaMetadata.empty(), calls.get(0));
	}

	@Test
	public void assetTagsReachCallbackThroughMetadataLoader() throws Exception {
		// The 64 zero bytes only give a file to open; the tags are registered for the window at
		// offset 16 and length 32, so the loader must read the asset with its own offset and
		// length.
		final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
		final FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[64]);
		out.close();
		final AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		final DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		final MetadataLoader loader = new MetadataLoader(recorder);
		loader.execute(new AssetFileDescriptor[] { asset });
		loader.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, calls.size());
		final MediaMetadata metadata = (MediaMetadata) calls.get(0);
		assertEquals("Asset Song", metadata.title);
		assertEquals("Singer", metadata.artist);
	}

	@Test
	public void missingAssetGivesEmptyThroughMetadataLoader() throws Exception {
		final MetadataLoader loader = new MetadataLoader(recorder);
		// A null descriptor, as for a missing asset, must still give one callback with the shared
		// empty MediaMetadata.
		loader.execute(new AssetFileDescriptor[] { null });
		loader.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, calls.size());
		assertSame(MediaMetadata.empty(), calls.get(0));
	}
}
