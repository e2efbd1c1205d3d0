/*
 * Tests the track info dialog that the screen's context menu opens. Each test swaps the first
 * playlist item through reflection, picks the menu entry, and checks which task class the screen
 * started and what dialog 2 shows once the screen's pendingTrackItem clears. Live-stream items
 * point at a local HttpServer whose "/7.html" page holds the status line; a latch can hold that
 * answer back so a test can cancel while the request waits. A fresh TestHost launches the screen
 * before each test, and any server started is stopped after it.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String NL = System.lineSeparator();
	private ActivityController<Audio488399> controller;
	private Audio488399 screen;
	private HttpServer server;
	/**
	 * Volatile because the server's handler thread writes it while the test thread reads it.
	 */
	private volatile String userAgent;

	@Before
	public void launch() {
		controller = new TestHost().launch(new Intent(Intent.ACTION_MAIN));
		screen = controller.get();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void lessonWithoutTagsShowsItsTitleAndDescription() {
		// The first lesson is a packaged asset with no tags, so the screen starts AssetInfoTask,
		// and the dialog keeps only the title and description rows.
		assertEquals(AssetInfoTask.class, select().getClass());
		Dialog dialog = shown();
		assertEquals("Leçon 1 : Bonjour", text(dialog, R.id.title_text));
		assertEquals("Greetings and introducing yourself", text(dialog, R.id.description_text));
		for (int id : new int[] {R.id.artist_heading, R.id.album_line, R.id.year_text, R.id.shoutcast_heading}) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
	}

	@Test
	public void remoteTrackShowsItsTags() {
		// The shadow retriever answers tags only for this exact string, so the item below must
		// carry the same URI.
		String uri = "http://127.0.0.1/lesson.mp3";
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Salut");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Claire");
		ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
		setItem(uri, AudioItem.Type.AUDIO_FILE, "About");
		assertEquals(FileInfoTask.class, select().getClass());
		Dialog dialog = shown();
		assertEquals("Remote" + NL + NL + "Claire - Salut", text(dialog, R.id.title_text));
		// The tag gives 64000 bits per second, which the dialog shows as 64000 / 1000 = 64 kbps.
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
	}

	@Test
	public void liveStreamShowsTheServerStatusLine() throws IOException {
		// Traced against the expected text: field 1 (5) is listeners, 2 (1) gives "Online", 3 (9)
		// peak, 4 (100) maximum, 5 (4) unique, 6 (128) bitrate. Everything after the sixth comma
		// is the title, so the comma inside "Song, live" stays.
		setItem(serve("<html><body>5,1,9,100,4,128,Artist - Song, live</body></html>", null), AudioItem.Type.LIVE_STREAM, "About");
		assertEquals(MetadataFetchTask.class, select().getClass());
		Dialog dialog = shown();
		// The status page is requested with a browser-style User-Agent, which the handler records.
		assertTrue(userAgent.startsWith("Mozilla/"));
		assertEquals("Remote" + NL + NL + "Artist - Song, live", text(dialog, R.id.title_text));
		assertEquals("Online" + NL + "Listeners: 5 (4 unique)" + NL + "Peak listeners: 9" + NL + "Maximum listeners: 100"
				+ NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void badPageOrUnreachableStreamShowsTheItem() throws IOException {
		// One server serves both rounds. In the first round it answers a page without the comma
		// list. Before the second round it has been stopped, so that request cannot connect.
		String url = serve("<html><body>Server is down</body></html>", null);
		for (String description : new String[] {"Bad page", "Unreachable"}) {
			setItem(url, AudioItem.Type.LIVE_STREAM, description);
			select();
			Dialog dialog = shown();
			// On either failure the progress dialog 3 is gone, and dialog 2 falls back to the
			// item's own title and description.
			assertNull(shadowOf(screen).getDialogById(3));
			assertTrue(dialog.isShowing());
			assertEquals("Remote", text(dialog, R.id.title_text));
			assertEquals(description, text(dialog, R.id.description_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			// Robolectric prepares a dialog only when it creates it (Android at every show)
			screen.removeDialog(2);
			server.stop(0);
		}
	}

	@Test
	public void cancellingTheProgressCancelsTheTask() throws IOException {
		// The latch keeps the handler from answering, so the task is still waiting when its
		// progress dialog is cancelled.
		CountDownLatch gate = new CountDownLatch(1);
		setItem(serve("<html><body>5,1,9,100,4,128,Song</body></html>", gate), AudioItem.Type.LIVE_STREAM, "About");
		TrackInfoTask task = select();
		// Cancelling progress dialog 3 must cancel the task, clear trackInfoTask and remove the
		// dialog.
		shadowOf(screen).getDialogById(3).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(screen.trackInfoTask);
		assertNull(shadowOf(screen).getDialogById(3));
		// Releasing the answer lets the cancelled task run to its end. The assertions then check
		// that its late result opened no dialog 2.
		gate.countDown();
		TestHost.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertFalse(screen.showingTrackInfo);
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void trackInfoSurvivesRotation() {
		// Two hundred extra lines make the description tall enough to scroll 40 px.
		setItem("lesson_01_bonjour.ogg", AudioItem.Type.AUDIO_FILE, "Long" + "\nline".repeat(200));
		select();
		shown().findViewById(R.id.scrollview).scrollTo(0, 40);
		// Recreating the activity stands for a rotation. The new instance must bring back the same
		// item and the scroll offset.
		controller.recreate();
		screen = controller.get();
		// Android restores its managed dialogs so; Robolectric's showDialog keeps them apart
		screen.showDialog(2);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = shadowOf(screen).getDialogById(2);
		assertTrue(dialog.isShowing());
		assertEquals("Remote", text(dialog, R.id.title_text));
		assertTrue(text(dialog, R.id.description_text).startsWith("Long\nline"));
		assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
	}

	/** Serves body as the status page of a stream on 127.0.0.1, once gate (if any) opens; gives the stream's URL. */
	private String serve(String body, CountDownLatch gate) throws IOException {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/7.html", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			try {
				if (gate != null) {
					// The wait is bounded at five seconds so the handler thread cannot hang. An
					// interrupt keeps its flag and still sends the answer.
					gate.await(5, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// The URL names "/stream", yet the handler serves "/7.html" on the same host and port. The
		// test expects the task to derive the status page from the stream's address.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** Makes the first item of the screen's playlist a track titled "Remote". */
	private void setItem(String uri, AudioItem.Type type, String description) {
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.uri = uri;
		builder.title = "Remote";
		builder.description = description;
		builder.type = type;
		try {
			// The field is private. Replacing index 0 inside the screen's own playlist means the
			// next selection of the first item sees the new track.
			java.lang.reflect.Field field = Audio488399.class.getDeclaredField("playlist");
			field.setAccessible(true);
			((Playlist) field.get(screen)).items.set(0, builder.build());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks "Track info" in the first item's context menu; gives the task it started. */
	private TrackInfoTask select() {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		// Read right after the selection, so the test holds the task before it finishes.
		return screen.trackInfoTask;
	}

	/** Waits for the task's result and gives dialog 2. */
	private Dialog shown() {
		// pendingTrackItem turning null marks the result as handled. waitFor fails the test if
		// that takes more than ten seconds.
		TestHost.waitFor(() -> screen.pendingTrackItem == null);
		return shadowOf(screen).getDialogById(2);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
