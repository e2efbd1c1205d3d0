/*
 * Exercises AudioCacheService and FileDownloader against an in-process HTTP server on a free
 * loopback port, and records the local broadcasts they send. Each test sends action intents
 * through TestHost, runs the services they start with deliverStartedServices, and then checks the
 * broadcasts seen, cache item states, files on disk and saved list files. Most paths get 3000
 * bytes of audio. /gone.mp3 answers 404, /page.mp3 is served as HTML, and /slow.mp3 stalls after
 * its first chunk; three latches tie that stall to the cancel test.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** The audio cache, with a local HTTP server as the remote side. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of every action and extra name; the recorder strips it from received actions.
	 */
	private static final String P = "com.velsafen.ta3alom.logha.alfarancia.";
	private static final String LIST = "test_cache.dat";
	/**
	 * Body served for ordinary paths; setUp fills it with 7s, so a downloaded file of zeros would
	 * not compare equal.
	 */
	private static final byte[] AUDIO = new byte[3000];
	/**
	 * 64 KiB; /slow.mp3 announces 512 of these (32 MiB), so the download is still under way when
	 * it is cancelled.
	 */
	private static final byte[] CHUNK = new byte[64 * 1024];

	private final Application app = RuntimeEnvironment.getApplication();
	/** Received broadcasts, named without the package and "broadcast.". */
	private final List<String> seen = new ArrayList<>();
	/**
	 * The text of the download notification at the moment of each PROGRESS broadcast.
	 */
	private final List<String> progressTexts = new ArrayList<>();
	/**
	 * The most recent intent for each recorded name; a repeat overwrites the earlier one.
	 */
	private final Map<String, Intent> last = new HashMap<>();
	/**
	 * Counted down once /slow.mp3 has sent its first chunk, which shows the download is running.
	 */
	private final CountDownLatch started = new CountDownLatch(1);
	/**
	 * Lets /slow.mp3 send the rest; tearDown also counts it down, so a stalled handler does not
	 * wait out its ten seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counted down when the server handler fails, as a write to a client that has closed its
	 * connection does.
	 */
	private final CountDownLatch aborted = new CountDownLatch(1);
	/**
	 * Written on the server's thread and read on the test thread, hence volatile.
	 */
	private volatile String accept;
	private HttpServer server;
	private TestHost host;
	private AudioCacheService cache;

	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example, "...AudioCache.broadcast.DOWNLOADED" is recorded as
			// "AudioCache.DOWNLOADED".
			String name = intent.getAction().replace(P, "").replace("broadcast.", "");
			// Progress broadcasts stay out of seen, so seen lists only state changes; the
			// notification text shown at that moment is kept instead.
			if (name.equals("FileDownloader.PROGRESS")) {
				Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
				progressTexts.add(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
				return;
			}
			seen.add(name);
			last.put(name, intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			try {
				if (path.equals("/gone.mp3")) {
					// A length of -1 sends the 404 with no body.
					exchange.sendResponseHeaders(404, -1);
				} else if (path.equals("/slow.mp3")) {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					// The advertised length covers all 512 chunks, so the client keeps waiting for
					// more after the first.
					exchange.sendResponseHeaders(200, 512L * CHUNK.length);
					OutputStream out = exchange.getResponseBody();
					out.write(CHUNK);
					out.flush();
					started.countDown();
					// Continues after ten seconds even without a release.
					release.await(10, SECONDS);
					// Starts at 1 because the first chunk has already been sent.
					for (int i = 1; i < 512; i++) {
						out.write(CHUNK);
					}
				} else {
					// An .mp3 path served as text/html checks that a wrong content type is
					// refused.
					exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
					exchange.sendResponseHeaders(200, AUDIO.length);
					exchange.getResponseBody().write(AUDIO);
				}
			} catch (IOException | InterruptedException e) {
				aborted.countDown();
			}
			exchange.close();
		});
		server.start();
		host = new TestHost();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
				"AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
				"FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED"}) {
			filter.addAction(P + action);
		}
		// A broadcast that carries a category matches a filter only when the filter lists that
		// category too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() throws Exception {
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent action(String action, String url) {
		return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
	}

	private void download(String url) {
		// DOWNLOAD makes the cache start a downloader service, which deliverStartedServices then
		// runs to the end.
		host.deliver(action("DOWNLOAD", url));
		host.deliverStartedServices();
	}

	/** Makes a list current as the screen does; its missing file is reported. */
	private void useList(String name) {
		cache.setCurrentFile(name, false);
		host.deliverStartedServices();
		// The list file does not exist yet, so exactly one ERROR is expected; seen is cleared so
		// the test starts empty.
		assertEquals(Arrays.asList("AudioCache.ERROR"), seen);
		seen.clear();
	}

	private AudioCacheMap readList(String name) throws IOException {
		AudioCacheMap list = new AudioCacheMap(null);
		list.readFrom(app, name);
		return list;
	}

	@Test
	public void downloadCachesTheServedFileAndAnswersAlreadyInCacheAfter() throws Exception {
		String url = url("/lesson.mp3");
		download(url);
		String path = cache.getFilePath(url);
		assertEquals(Arrays.asList("AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED"), seen);
		// A 3000-byte file gives exactly one progress broadcast, and the notification shows the
		// file's name.
		assertEquals(Arrays.asList(new File(path).getName()), progressTexts);
		assertEquals(path, last.get("AudioCache.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		// The downloader asks for any audio type.
		assertEquals("audio/*", accept);
		assertTrue(cache.isCached(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

		seen.clear();
		download(url);
		// The second request is answered from the cache, with no DOWNLOADING.
		assertEquals(Arrays.asList("AudioCache.ALREADY_IN_CACHE"), seen);
		assertEquals(CacheItem.State.READY, cache.getItem(url).state);
		assertTrue(cache.isCached(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void refusedTypeOrHttpErrorEndsInError() {
		// A refused content type and an HTTP error both end in ERROR, with no file left behind.
		for (String url : new String[] {url("/page.mp3"), url("/gone.mp3")}) {
			seen.clear();
			download(url);
			assertEquals(Arrays.asList("AudioCache.DOWNLOADING", "AudioCache.ERROR"), seen);
			assertEquals(CacheItem.State.ERROR, cache.getItem(url).state);
			assertFalse(new File(cache.getFilePath(url)).exists());
		}
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String url = url("/slow.mp3");
		host.deliver(action("DOWNLOAD", url));
		FileDownloader downloader = host.service(FileDownloader.class);
		// Starting the queued downloader intent directly, with start id 1, keeps this instance in
		// hand, so it can be cancelled while the download is still running.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(started.await(10, SECONDS));
		// The cancel names the same url and carries a timestamp, with start id 2.
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", url).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
		assertTrue(shadowOf(downloader).isStoppedBySelf());
		// the system destroys a service that stopped itself
		downloader.onDestroy();
		// The released handler writes to a closed connection, fails and counts down aborted.
		release.countDown();
		assertTrue(aborted.await(10, SECONDS));
		String path = cache.getFilePath(url);
		// waitFor polls until the CANCELLED broadcast has arrived and the partial file has been
		// removed.
		TestHost.waitFor(() -> seen.contains("FileDownloader.CANCELLED") && !new File(path).exists());
		assertEquals(CacheItem.State.CANCELLED, cache.getItem(url).state);
	}

	@Test
	public void cancelsThatMatchNoRunningDownloadChangeNothing() {
		String first = url("/lesson.mp3");
		download(first);
		download(url("/other.mp3"));
		seen.clear();
		Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		// the first download has ended, so its cancel matches nothing
		host.deliver(new Intent(cancel).putExtra(P + "extra.FROM_URI", first).putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
		// The unmatched cancel sends no broadcast at all.
		assertEquals(Arrays.asList(), seen);
		assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(first).state);
		// without extras it cancels whatever runs
		FileDownloader idle = Robolectric.buildService(FileDownloader.class).create().get();
		idle.onStartCommand(cancel, 0, 1);
		// A downloader with nothing running stops itself on a bare cancel.
		assertTrue(shadowOf(idle).isStoppedBySelf());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String url = url("/lesson.mp3");
		download(url);
		String path = cache.getFilePath(url);
		host.deliver(action("DELETE", url));
		// The test polls for DELETED instead of running started services.
		TestHost.waitFor(() -> seen.contains("AudioCache.DELETED"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(url));
	}

	@Test
	public void saveAndLoadTheCurrentList() throws Exception {
		useList(LIST);
		String url = url("/lesson.mp3");
		download(url);
		seen.clear();
		// SAVE_CACHE writes the current map to LIST, which readList reads back independently.
		host.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		host.deliverStartedServices();
		assertTrue(readList(LIST).isCached(url));
		// Kept to show that LOAD_CACHE replaces the map object while keeping its contents.
		AudioCacheMap saved = cache.cacheMap;
		host.deliver(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
		host.deliverStartedServices();
		assertEquals(Arrays.asList("AudioCache.SAVED", "AudioCache.LOADED"), seen);
		assertNotSame(saved, cache.cacheMap);
		assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(url).state);
		assertTrue(cache.isCached(url));
	}

	@Test
	public void loadOfAnotherListCanBeAskedAgain() throws Exception {
		useList(LIST);
		// An empty list in a second file, so the load below is of a list other than the current
		// one.
		new AudioCacheMap(null).writeTo(app, "other.dat");
		Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class).putExtra(P + "extra.FILENAME", "other.dat");
		host.deliver(load);
		host.deliverStartedServices();
		host.deliver(load);
		// The repeated load starts AudioCacheLoader again instead of being skipped.
		assertEquals(AudioCacheLoader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void downloadOfAnotherListIsStoredInItsFile() throws Exception {
		useList(LIST);
		String url = url("/lesson.mp3");
		// The pending broadcast that the finished download should send because AUTOPLAY is set.
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		host.deliver(action("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
		// Switching the current list before the download runs sends its result to
		// AudioCacheUpdater, which stores it in LIST's file rather than in the now current map.
		cache.setCurrentFile("other.dat", false);
		host.deliverStartedServices();
		Intent stored = last.get("AudioCacheUpdater.SAVED");
		assertEquals(url, stored.getStringExtra(P + "extra.KEY"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(stored.getStringExtra(P + "extra.PATH")).toPath()));
		assertTrue(readList(LIST).isCached(url));
		assertFalse(cache.isManaged(url));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(sent -> "autoplay".equals(sent.getAction())));
	}

	@Test
	public void boundScreenSwitchesToAudioCacheAndMergesItsOldListOnce() throws Exception {
		String url = url("/lesson.mp3");
		// An old list, under the screen's former file name, that has the url reserved.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setReserved(url, true);
		old.writeTo(app, "Audio488399_cache.dat");
		host.launch(new Intent(Intent.ACTION_MAIN));
		// The old file disappears once it has been merged into the new list.
		TestHost.waitFor(() -> !app.getFileStreamPath("Audio488399_cache.dat").exists());
		assertEquals("audio_cache.dat", cache.currentFilename);
		assertTrue(cache.isCached(url));
		// The old file is recorded as loaded, so its merge is not done a second time.
		assertTrue(AudioCacheService.isCacheFileLoaded(app, "Audio488399_cache.dat"));
	}

	@Test
	public void withoutNetworkDownloadQueuesNothing() {
		// A null active network means no connection.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		String url = url("/lesson.mp3");
		host.deliver(action("DOWNLOAD", url));
		// No service is started, the url is not taken on, and the cache leaves the foreground.
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(cache.isManaged(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}
}
