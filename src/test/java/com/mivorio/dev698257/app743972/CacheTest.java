/*
 * Drives AudioCacheService, FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheMap
 * through real HTTP transfers, and the path decides the reply. /missing answers 404, /page answers
 * as HTML, /slow sends 1000 bytes and then blocks on a latch, and any other path returns the whole
 * 20000-byte AUDIO array. Broadcasts under the three filtered prefixes are gathered into one list
 * on the main thread, and await() idles the main looper until a condition holds. IntentService
 * work runs on the test thread through runNext(), or on the service's worker thread through
 * startDownloader() when a cancel must arrive mid-transfer. Every controller built is recorded so
 * tearDown can destroy it after releasing the slow handler.
 */
package com.mivorio.dev698257.app743972;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService and FileDownloader, started by intent or binding as the screens and the
 * cache service start them, against an HTTP server on 127.0.0.1 that the test runs.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Ends with a dot, so names such as "AudioCache.broadcast.DOWNLOADED" can follow it directly.
	 */
	private static final String P = "com.mivorio.dev698257.app743972.";
	/**
	 * Extra names shared by the cache service, downloader and saver intents.
	 */
	private static final String FROM_URI = P + "extra.FROM_URI";
	private static final String TO_PATH = P + "extra.TO_PATH";
	private static final String FILENAME = P + "extra.FILENAME";
	/**
	 * The body served for ordinary paths, and the bytes written into files the tests treat as
	 * already cached.
	 */
	private static final byte[] AUDIO = new byte[20000];
	/** How long a wait for another thread may take on a loaded machine before the test fails. */
	private static final long WAIT_SECONDS = 60;

	static {
		// Each byte is its index modulo 256, so a truncated, shifted or partly written copy fails
		// the byte-for-byte comparisons.
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
	}

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Counts every HTTP request the server handles, so tests can prove a download was skipped (0)
	 * or happened exactly once (1).
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Opened by the /slow handler once its first 1000 bytes are flushed, which tells the test the
	 * transfer is in progress.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	/**
	 * Holds the /slow handler until a test or tearDown counts it down; only then are the remaining
	 * bytes written.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Appended by the receiver on the main thread, which is also where await() reads it.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Destroy actions for every service controller built, added before the service is created so
	 * tearDown still runs them after a failed assertion.
	 */
	private final List<Runnable> started = new ArrayList<Runnable>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Reports writable external storage; nothingIsQueuedWithoutWritableStorage overrides this
		// with a read-only state.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileDeleteTask's background part runs at once on this thread, never behind other tasks on
		// AsyncTask's shared serial executor; its result still reaches the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, and a backlog of 0 asks for the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool keeps a /slow handler blocked on the latch from holding up other requests,
		// such as a later cancel test's exchanges.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			final String path = exchange.getRequestURI().getPath();
			// /page is the only path answered as HTML, which the content-type rejection test
			// relies on.
			final boolean html = path.startsWith("/page");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
			} else if (path.startsWith("/slow")) {
				// A length of 0 selects chunked encoding, so the client can read the first chunk
				// while the rest is withheld.
				exchange.sendResponseHeaders(200, 0);
				final OutputStream out = exchange.getResponseBody();
				// 1000 bytes now and 9000 after the release: 10000 bytes in all, half of AUDIO,
				// which the cancel tests never let complete.
				out.write(AUDIO, 0, 1000);
				out.flush();
				firstChunkSent.countDown();
				try {
					// The rest waits for the test (or tearDown) however long that takes.
					release.await();
					out.write(AUDIO, 1000, 9000);
				} catch (Exception e) {
					// the client went away
				}
			} else {
				// The full 20000 bytes with a fixed Content-Length, which makes the last PROGRESS
				// value checkable.
				exchange.sendResponseHeaders(200, AUDIO.length);
				exchange.getResponseBody().write(AUDIO);
			}
			// Ends the exchange in every branch, including a /slow reply whose client has already
			// gone.
			exchange.close();
		});
		server.start();
		// Built from the port actually bound, since port 0 was requested.
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		final IntentFilter filter = new IntentFilter();
		// Three sources times ten actions gives thirty filtered actions; received(action) later
		// picks one by its full name.
		for (String source : new String[] { "AudioCache", "FileDownloader", "AudioCacheSaver" }) {
			for (String action : new String[] { "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DELETED", "ALREADY_IN_CACHE",
					"CANCELLED", "STATUS_CHANGE", "ERROR", "SAVED", "LOADED" }) {
				filter.addAction(P + source + ".broadcast." + action);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		// Released first so a /slow handler still blocked on the latch can finish before its
		// service is destroyed and the server stops.
		release.countDown();
		for (Runnable destroy : started) {
			destroy.run();
		}
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	private interface Condition {
		boolean holds();
	}

	/** Lets the main looper deliver broadcasts and AsyncTask results until the condition holds. */
	private void await(Condition condition) throws InterruptedException {
		// Deadline of WAIT_SECONDS from now, in System.nanoTime units.
		final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
		// Idled once before the first check, so await(() -> true) just delivers what is already
		// posted, without sleeping.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.holds()) {
			// The nanoTime values are compared by their difference, which stays correct even if
			// the counter wraps.
			assertTrue("timed out", System.nanoTime() - end < 0);
			// Short sleeps give the worker and server threads time to post work between looper
			// idles.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The intents received with this action ("AudioCache.broadcast.X" or "FileDownloader.broadcast.X"). */
	private List<Intent> received(String action) {
		final List<Intent> matching = new ArrayList<Intent>();
		for (Intent intent : received) {
			// The action is given without the package prefix, for example
			// "FileDownloader.broadcast.CANCELLED".
			if (intent.getAction().equals(P + action)) {
				matching.add(intent);
			}
		}
		return matching;
	}

	private AudioCacheService startCache(Intent intent) {
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent);
		started.add(controller::destroy);
		// Runs the given intent as start id 1; tests send later commands with higher ids on the
		// returned instance.
		controller.create().startCommand(0, 1);
		// Delivers what onStartCommand posted before the test reads the service state.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private Intent cacheIntent(String action, String key) {
		final Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// Null for actions that need no key, such as START, SAVE_CACHE and LOAD_CACHE.
		intent.putExtra(FROM_URI, key);
		return intent;
	}

	/** Runs the next intent started by the code under test through its IntentService, on this thread. */
	private Intent runNext(Class<? extends IntentService> service) throws InterruptedException {
		// Takes the oldest intent the code under test started and not yet consumed. If none was
		// started, the next line fails with a NullPointerException.
		final Intent intent = shadowOf(app).getNextStartedService();
		// Fails the test if the next started service is not the expected one, which also checks
		// the order of saver and loader starts.
		assertEquals(service.getName(), intent.getComponent().getClassName());
		final IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(service, intent);
		started.add(controller::destroy);
		// handleIntent runs the service's intent handling synchronously here, so its file and HTTP
		// work is done when this returns.
		controller.create().handleIntent();
		// Delivers the broadcasts the service sent while handling the intent.
		await(() -> true);
		return intent;
	}

	/** Starts the next intent on the IntentService's own worker thread, as the system does. */
	private ServiceController<FileDownloader> startDownloader(Intent intent) {
		final ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent);
		started.add(controller::destroy);
		// Goes through IntentService.onStartCommand, which queues the intent for the service's
		// worker. The test keeps running meanwhile and can send a cancel to the same controller
		// with withIntent.
		return controller.create().startCommand(0, 1);
	}

	private File cachedFile(AudioCacheService service, String key) throws Exception {
		// getUrl gives the path the cache would assign to this key; the file and its parent folder
		// are then created there.
		final File file = new File(service.getUrl(key));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		// Recording the path and the cached flag makes the key look fully downloaded without any
		// HTTP request.
		service.putString(key, file.getPath());
		service.putBoolean(key, true);
		return file;
	}

	// ---- AudioCacheService ----

	@Test
	public void downloadFetchesTheKeyIntoTheCacheFolder() throws Exception {
		final String key = base + "/track.mp3";
		final Intent download = cacheIntent("DOWNLOAD", key);
		download.putExtra(P + "extra.AUTOPLAY", true);
		final AudioCacheService service = startCache(download);
		// Straight after DOWNLOAD the key is QUEUED: the FileDownloader intent has been started
		// but not run yet.
		assertEquals(CacheItem.CacheState.QUEUED, service.getType(key));

		// Runs the FileDownloader intent the cache service started, which fetches the 20000 bytes
		// from the server.
		runNext(FileDownloader.class);

		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getType(key));
		assertTrue(service.isCached(key));
		final Intent done = received("AudioCache.broadcast.DOWNLOADED").get(0);
		// The destination is the cache folder plus the URL's last segment; here "track.mp3" is
		// still free.
		assertEquals(service.getCacheFolder() + "track.mp3", done.getStringExtra(TO_PATH));
		// The AUTOPLAY extra sent with DOWNLOAD comes back on the DOWNLOADED broadcast.
		assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
		// getValue returns the stored file path, whose content must equal what the server sent.
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getValue(key)).toPath()));
	}

	@Test
	public void cachedKeyIsAnsweredAlreadyInCacheUnlessOverwritten() throws Exception {
		final String key = base + "/track.mp3";
		final AudioCacheService service = startCache(cacheIntent("START", null));
		final File file = cachedFile(service, key);

		// Sent to the same instance with start id 2, while the file from cachedFile is recorded as
		// cached.
		service.onStartCommand(cacheIntent("DOWNLOAD", key), 0, 2);
		await(() -> true);

		assertEquals(file.getPath(), received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(TO_PATH));
		assertEquals(CacheItem.CacheState.READY, service.getType(key));
		// Neither a started service nor an HTTP request: the cached copy is simply reported as
		// ALREADY_IN_CACHE.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(0, requests.get());

		// The file shrinks to one byte, so finding AUDIO again below proves the OVERWRITE download
		// replaced it.
		Files.write(file.toPath(), new byte[] { 1 });
		final Intent overwrite = cacheIntent("DOWNLOAD", key);
		overwrite.putExtra(P + "extra.OVERWRITE", true);
		service.onStartCommand(overwrite, 0, 3);
		runNext(FileDownloader.class);

		// Exactly one request, from the overwrite; the first DOWNLOAD made none.
		assertEquals(1, requests.get());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		final String key = base + "/slow.mp3";
		final AudioCacheService service = startCache(cacheIntent("DOWNLOAD", key));
		// Run on the downloader's worker thread so the transfer stays in progress while the test
		// continues.
		final ServiceController<FileDownloader> downloader = startDownloader(shadowOf(app).getNextStartedService());
		// Once the first 1000 bytes are out, the download is mid-transfer and the handler is
		// blocked on release.
		assertTrue(firstChunkSent.await(WAIT_SECONDS, TimeUnit.SECONDS));
		await(() -> service.getType(key) == CacheItem.CacheState.DOWNLOADING);

		// Cancelling a downloading key starts a cancel intent for FileDownloader, which the next
		// line delivers.
		service.cancelDownload(key);
		// The cancel goes to the same downloader instance, as start id 2, so it reaches the
		// transfer in progress.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		// Releases the blocked server write so the worker's read can return and see the cancel.
		release.countDown();
		// The downloader tells of the cancel at once and again when its worker has stopped.
		await(() -> received("FileDownloader.broadcast.CANCELLED").size() == 2);

		assertEquals(CacheItem.CacheState.CANCELLED, service.getType(key));
		// The partly written file is removed, and the asserted empty ERROR list shows the cancel
		// was not reported as an error.
		assertFalse(new File(service.getValue(key)).exists());
		assertTrue(received("AudioCache.broadcast.ERROR").isEmpty());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		final String key = base + "/track.mp3";
		final AudioCacheService service = startCache(cacheIntent("START", null));
		final File file = cachedFile(service, key);

		// DELETE goes to the same instance whose key cachedFile marked as cached.
		service.onStartCommand(cacheIntent("DELETE", key), 0, 2);
		// The DELETED broadcast arrives only after the looper runs, so the test waits for it.
		await(() -> !received("AudioCache.broadcast.DELETED").isEmpty());

		assertFalse(file.exists());
		assertFalse(service.isCached(key));
		// After deletion the key stays in the map, in the READY state, with its cached flag
		// cleared.
		assertEquals(CacheItem.CacheState.READY, service.getType(key));
	}

	@Test
	public void savedCacheLoadsBackIntoAnotherService() throws Exception {
		final String key = base + "/track.mp3";
		final AudioCacheService first = startCache(cacheIntent("START", null));
		// Position 4200 and state PAUSED are stored together, and the flag set next marks the key
		// as cached.
		first.putIntWithType(key, 4200, CacheItem.CacheState.PAUSED);
		first.putBoolean(key, true);
		final Intent save = cacheIntent("SAVE_CACHE", null);
		save.putExtra(FILENAME, "test_cache.dat");
		first.onStartCommand(save, 0, 2);
		// Runs the saver that SAVE_CACHE started, which writes the first service's map to
		// "test_cache.dat".
		runNext(AudioCacheSaver.class);
		assertEquals("test_cache.dat", received("AudioCache.broadcast.SAVED").get(0).getStringExtra(FILENAME));

		final Intent load = cacheIntent("LOAD_CACHE", null);
		load.putExtra(FILENAME, "test_cache.dat");
		final AudioCacheService second = startCache(load);
		// A second service loads the same file, so the item checked below can only have come from
		// the saved file.
		runNext(AudioCacheLoader.class);

		// Exactly one LOADED broadcast arrives for the one load.
		assertEquals(1, received("AudioCache.broadcast.LOADED").size());
		final CacheItem item = second.getItem(key);
		assertEquals(CacheItem.CacheState.PAUSED, item.state);
		assertEquals(4200, item.position);
		assertTrue(item.cached);
	}

	@Test
	public void switchCacheSavesTheCurrentFileBeforeLoadingTheNext() throws Exception {
		final String key = base + "/track.mp3";
		// Built without an intent, because this service is reached only by binding.
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
		started.add(controller::destroy);
		final Intent bind = new Intent(app, AudioCacheService.class);
		final IBinder binder = controller.create().get().onBind(bind);
		// Registers the binder so the bindService call below connects to this same instance.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
		final AudioCacheService[] bound = new AudioCacheService[1];
		app.bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
				// The first switch happens in the connection callback; the runNext below shows it
				// starts only a loader, with no saver.
				bound[0].switchCache("a_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Runs the looper until the connection callback has been delivered.
		await(() -> bound[0] != null);
		shadowOf(app).getNextStartedService(); // Robolectric lists the bind among the started services
		final AudioCacheService service = bound[0];
		// Loads "a_cache.dat", the file named by the first switch.
		runNext(AudioCacheLoader.class);
		// Stores a state that must survive the round trip through the saved file.
		service.putType(key, CacheItem.CacheState.STOPPED);

		service.switchCache("b_cache.dat");
		// Switching saves the current file before anything is loaded: the saver for "a_cache.dat"
		// must be started first.
		assertEquals("a_cache.dat", runNext(AudioCacheSaver.class).getStringExtra(FILENAME));
		assertEquals("b_cache.dat", runNext(AudioCacheLoader.class).getStringExtra(FILENAME));
		// "b_cache.dat" does not hold the key, so the map now lacks it.
		assertFalse(service.contains(key));

		// Switching back saves "b_cache.dat" and loads "a_cache.dat", which brings back the
		// STOPPED state stored before the first switch.
		service.switchCache("a_cache.dat");
		runNext(AudioCacheSaver.class);
		runNext(AudioCacheLoader.class);
		assertEquals(CacheItem.CacheState.STOPPED, service.getType(key));
	}

	// ---- FileDownloader on its own ----

	private Intent downloaderIntent(String url, String toPath) {
		// No action is set; the downloader treats the intent as a plain download request.
		final Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(FROM_URI, url);
		// A null path is allowed here because downloaderWithoutDestinationIsInvalid sends one.
		intent.putExtra(TO_PATH, toPath);
		return intent;
	}

	private void runDownloader(Intent intent) throws InterruptedException {
		// startService only records the intent in the shadow application; runNext then runs it on
		// this thread.
		app.startService(intent);
		runNext(FileDownloader.class);
	}

	@Test
	public void downloaderWritesToAFileWithProgress() throws Exception {
		final File file = new File(app.getFilesDir(), "out.mp3");
		runDownloader(downloaderIntent(base + "/track.mp3", file.getPath()));

		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals(file.getAbsolutePath(), received("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(TO_PATH));
		final List<Intent> progress = received("FileDownloader.broadcast.PROGRESS");
		// The last PROGRESS broadcast reports every byte: 20000 for AUDIO.
		assertEquals(AUDIO.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
	}

	@Test
	public void downloaderNamesTheFileInAFolderAfterTheUrl() throws Exception {
		// Here TO_PATH is a folder, so the downloader names the file after the URL's last segment
		// and drops the query "?x=1".
		runDownloader(downloaderIntent(base + "/song.mp3?x=1", app.getFilesDir().getPath()));

		final File file = new File(app.getFilesDir(), "song.mp3");
		assertEquals(file.getAbsolutePath(), received("FileDownloader.broadcast.DOWNLOADED").get(0).getStringExtra(TO_PATH));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void downloaderRejectsAnUnacceptableContentType() throws Exception {
		final File file = new File(app.getFilesDir(), "page.mp3");
		final Intent intent = downloaderIntent(base + "/page.mp3", file.getPath());
		final ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		// The server's header reads "text/html; charset=utf-8", yet the listed "text/html" is
		// rejected, so the check does not require the header to match the list word for word.
		intent.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		runDownloader(intent);

		assertEquals("Unacceptable content-type.", received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		// Nothing is written for a rejected content type, and no DOWNLOADED follows.
		assertFalse(file.exists());
		assertTrue(received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
	}

	@Test
	public void downloaderBroadcastsAnHttpError() throws Exception {
		final File file = new File(app.getFilesDir(), "missing.mp3");
		runDownloader(downloaderIntent(base + "/missing.mp3", file.getPath()));

		final Intent error = received("FileDownloader.broadcast.ERROR").get(0);
		// The ERROR broadcast carries the requested URL back in FROM_URI.
		assertEquals(base + "/missing.mp3", error.getStringExtra(FROM_URI));
		// The message begins with the status line's code; the rest of the text is not checked.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
		assertFalse(file.exists());
	}

	@Test
	public void downloaderCancelMatchesTheRunningUriOrNone() throws Exception {
		final File file = new File(app.getFilesDir(), "slow.mp3");
		final ServiceController<FileDownloader> downloader = startDownloader(downloaderIntent(base + "/slow.mp3", file.getPath()));
		// Waits for the first chunk, so the cancels below reach a transfer in progress.
		assertTrue(firstChunkSent.await(WAIT_SECONDS, TimeUnit.SECONDS));
		final Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		cancel.putExtra(FROM_URI, base + "/other.mp3");
		// A cancel naming another URI is ignored: no CANCELLED is broadcast.
		downloader.withIntent(cancel).startCommand(0, 2);
		await(() -> true);
		assertTrue(received("FileDownloader.broadcast.CANCELLED").isEmpty());

		// Without a URI, whatever runs is cancelled. A new intent: the worker still holds the first.
		final Intent cancelAny = new Intent(cancel);
		cancelAny.removeExtra(FROM_URI);
		downloader.withIntent(cancelAny).startCommand(0, 3);
		// Released after the cancel is delivered, so the worker's blocked read returns and it can
		// stop.
		release.countDown();
		// Two CANCELLED broadcasts, as in cancelStopsARunningDownload: one when the cancel arrives
		// and one when the worker stops.
		await(() -> received("FileDownloader.broadcast.CANCELLED").size() == 2);

		assertFalse(file.exists());
		assertTrue(received("FileDownloader.broadcast.DOWNLOADED").isEmpty());
		// A cancelled transfer leaves no file and produces neither DOWNLOADED nor ERROR.
		assertTrue(received("FileDownloader.broadcast.ERROR").isEmpty());
	}

	// ---- the rules these rest on ----

	@Test
	public void downloaderReportsAnExistingFileWithoutFetching() throws Exception {
		final File file = new File(app.getFilesDir(), "kept.mp3");
		// A one-byte file already sits at the destination.
		Files.write(file.toPath(), new byte[] { 1 });
		final Intent intent = downloaderIntent(base + "/track.mp3", file.getPath());
		// With OVERWRITE false, the existing file counts as downloaded: one DOWNLOADED, no
		// request, and the length stays 1.
		intent.putExtra(P + "extra.OVERWRITE", false);
		runDownloader(intent);

		assertEquals(1, received("FileDownloader.broadcast.DOWNLOADED").size());
		assertEquals(0, requests.get());
		assertEquals(1, file.length());
	}

	@Test
	public void downloaderWithoutDestinationIsInvalid() throws Exception {
		runDownloader(downloaderIntent(base + "/track.mp3", null));

		// Without a destination the intent is refused before any request is made.
		assertEquals("Invalid parameters", received("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(0, requests.get());
	}

	@Test
	public void nothingIsQueuedWithoutWritableStorage() {
		// Read-only external storage counts as unwritable for the cache service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		final AudioCacheService service = startCache(cacheIntent("START", null));

		// The download is refused: it returns false, adds no key and starts no FileDownloader.
		assertFalse(service.download(base + "/track.mp3", false, false));
		assertFalse(service.contains(base + "/track.mp3"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aQueuedDownloadIsNotCancelled() {
		final String key = base + "/track.mp3";
		final AudioCacheService service = startCache(cacheIntent("DOWNLOAD", key));
		// Consumes the FileDownloader intent started by DOWNLOAD, so the null check below sees
		// only what cancelDownload starts.
		shadowOf(app).getNextStartedService();

		// The key is still QUEUED, because its FileDownloader intent has not run yet.
		service.cancelDownload(key);

		// Cancelling a queued key starts no cancel intent and leaves the key QUEUED.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheItem.CacheState.QUEUED, service.getType(key));
	}

	@Test
	public void failedDeleteIsBroadcastAsAnError() throws Exception {
		final String key = base + "/track.mp3";
		final AudioCacheService service = startCache(cacheIntent("START", null));
		// A folder that is not empty cannot be deleted.
		final File folder = new File(app.getFilesDir(), "busy");
		new File(folder, "inside").mkdirs();
		// The key's stored path is the non-empty folder, and it is marked as cached.
		service.putString(key, folder.getPath());
		service.putBoolean(key, true);

		// deleteItem returns true although the deletion fails later; the failure arrives as a
		// broadcast.
		assertTrue(service.deleteItem(key));
		// The ERROR broadcast comes only after the looper runs, so the test waits for it.
		await(() -> !received("AudioCache.broadcast.ERROR").isEmpty());

		final Intent error = received("AudioCache.broadcast.ERROR").get(0);
		assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		// The FILE extra carries the key, while the message names the path.
		assertEquals(key, error.getStringExtra(P + "extra.FILE"));
		// After a failed delete the key stays marked as cached.
		assertTrue(service.isCached(key));
	}

	@Test
	public void newDownloadNamesAvoidFilesAndOtherItems() throws Exception {
		// A map used directly, without a service, to check how file names are chosen.
		final AudioCacheMap map = new AudioCacheMap();
		// Puts a real file at the name the map gives /a/track.mp3, so "track.mp3" is taken on
		// disk.
		final File taken = new File(map.getUrl(base + "/a/track.mp3"));
		taken.getParentFile().mkdirs();
		Files.write(taken.toPath(), AUDIO);
		// Since track.mp3 exists, /b/track.mp3 gets track_1.mp3; storing it makes that name belong
		// to /b.
		final String second = map.getUrl(base + "/b/track.mp3");
		map.putString(base + "/b/track.mp3", second);

		assertEquals(map.getCacheFolder() + "track_1.mp3", second);
		assertEquals(second, map.getUrl(base + "/b/track.mp3"));
		// /c/track.mp3 gets track_2.mp3: track.mp3 is taken on disk and track_1.mp3 by /b's stored
		// path, though no file exists there.
		assertEquals(map.getCacheFolder() + "track_2.mp3", map.getUrl(base + "/c/track.mp3"));
	}

	@Test
	public void mapCrossesAParcel() {
		final AudioCacheMap map = new AudioCacheMap();
		map.putIntWithType("k", 7, CacheItem.CacheState.DOWNLOADED);
		map.putString("k", "/x/k.mp3");
		final Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		final AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		// The cache folder, state, position and stored path all come back from the parcel.
		assertEquals(map.getCacheFolder(), copy.getCacheFolder());
		assertEquals(CacheItem.CacheState.DOWNLOADED, copy.getType("k"));
		assertEquals(7, copy.getItem("k").position);
		assertEquals("/x/k.mp3", copy.getValue("k"));
	}

	@Test
	public void unreadableCacheFileIsALoadError() throws Exception {
		final FileOutputStream out = app.openFileOutput("bad_cache.dat", Context.MODE_PRIVATE);
		// Four bytes that the loader cannot read as a saved cache.
		out.write(new byte[] { 0, 0, 0, 9 });
		out.close();
		final Intent load = cacheIntent("LOAD_CACHE", null);
		load.putExtra(FILENAME, "bad_cache.dat");
		startCache(load);
		runNext(AudioCacheLoader.class);

		assertEquals("", received("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.FILE"));
		// The load fails with an ERROR broadcast and no LOADED.
		assertTrue(received("AudioCache.broadcast.LOADED").isEmpty());
	}
}
