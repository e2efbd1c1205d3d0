/*
 * Drives Audio488399_PlaylistManager with LOAD, SAVE, EXPAND and CANCEL intents and records its
 * local broadcasts as the action's last word plus any STATUS extra. setUp installs the screen's
 * playlist, with its bundled tracks, as the loaded playlist, so SAVE has something to write. Two
 * tests put a named pipe at the playlist file's path, so a load or save blocks on opening it until
 * the test opens the other end. That holds the manager in LOADING or SAVING long enough to cancel
 * the work, or to read its state from a second instance.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	private static final String P = "com.velsafen.ta3alom.logha.alfarancia.";
	private static final String X = P + "PlaylistManager.extra.";
	private static final String FILE = "Audio488399_playlist.json";
	/**
	 * Maximum age for loads; a file whose dbTimeStamp is older than this loads as STALE.
	 */
	private static final long DAY = 86400000L;
	private Application app;
	private TestHost host;
	private Audio488399_PlaylistManager manager;
	/** The manager's broadcasts: the last word of the action, then the status if any. */
	private final List<String> seen = new ArrayList<>();
	private Intent last;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = new TestHost();
		manager = host.service(Audio488399_PlaylistManager.class);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
			filter.addAction(P + "Audio488399.PlaylistManager.broadcast." + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(X + "STATUS");
				// For example, a ".broadcast.ERROR" with STATUS "ERROR_LOADING" is recorded as
				// "ERROR ERROR_LOADING".
				seen.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
				last = intent;
			}
		}, filter);
		Audio488399_PlaylistManager.setLoadedPlaylist(lessons(true));
	}

	/** The screen's playlist: its template, or with the bundled lessons built in as onCreate does. */
	private Playlist lessons(boolean withTracks) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Audio488399/playlist_450216_437239_488399";
		builder.id = Audio488399.class.getName();
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Resources r = app.getResources();
		// Without tracks the playlist is a bare template, which EXPAND fills from the same four
		// resource arrays.
		if (withTracks) {
			builder.setTracks(r.getStringArray(R.array.Audio488399_track_files), r.getStringArray(R.array.Audio488399_track_titles),
					r.getStringArray(R.array.Audio488399_track_descriptions), r.getStringArray(R.array.Audio488399_track_types));
		}
		return builder.build();
	}

	private Intent intent(String action, String fileName) {
		return new Intent(P + "Audio488399.PlaylistManager.action." + action, null, app, Audio488399_PlaylistManager.class)
				.putExtra(X + "FILENAME", fileName);
	}

	private Intent load(String fileName, long maxAge) {
		return intent("LOAD", fileName).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	/** EXPAND as Audio488399.expandPlaylist sends it. */
	private Intent expand() {
		// SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED follow the PLAYLIST_EXPANDED, writing FILE.
		return intent("EXPAND", FILE).putExtra(X + "FILES_RES_ID", R.array.Audio488399_track_files)
				.putExtra(X + "TITLES_RES_ID", R.array.Audio488399_track_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio488399_track_descriptions)
				.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio488399_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/** A named pipe as the playlist file: the manager's work waits on it until the test opens its end. */
	private File fifo() throws Exception {
		File fifo = new File(app.getFilesDir(), FILE);
		// Needs the mkfifo command on the host; any nonzero exit status fails the test here.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		return fifo;
	}

	/** Opens the test's end of the pipe, failing after ten seconds. */
	private static <T> T open(Callable<T> opener) throws Exception {
		// Opening one end of a pipe blocks until the other side opens it, so the open runs on a
		// daemon thread; a stuck open then fails the test after ten seconds and does not keep the
		// JVM alive.
		FutureTask<T> task = new FutureTask<>(opener);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return task.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void saveThenLoadGivesBackTheSamePlaylist() {
		Playlist saved = Audio488399_PlaylistManager.getLoadedPlaylist();
		// A nonzero index, to show that the current position survives the round trip.
		saved.setCurrentIndex(2);
		host.deliver(intent("SAVE", FILE));
		// The save has finished by the time deliver returns.
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
		host.deliver(load(FILE, DAY));
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), seen);
		assertEquals(Audio488399.class.getName(), last.getStringExtra(X + "PLAYLIST_ID"));
		Playlist loaded = Audio488399_PlaylistManager.getLoadedPlaylist();
		assertNotSame(saved, loaded);
		assertEquals(saved.items, loaded.items);
		assertEquals(saved.shuffledItems, loaded.shuffledItems);
		assertEquals(Arrays.asList(saved.shuffleMode, saved.repeatMode, saved.getCurrentIndex(), saved.timestamp, saved.folder),
				Arrays.asList(loaded.shuffleMode, loaded.repeatMode, loaded.getCurrentIndex(), loaded.timestamp, loaded.folder));
	}

	@Test
	public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
		// Before any save the file is missing, which gives NOT_FOUND.
		host.deliver(load(FILE, DAY));
		host.deliver(intent("SAVE", FILE));
		Path file = new File(app.getFilesDir(), FILE).toPath();
		String json = new String(Files.readAllBytes(file), "UTF-8");
		// A dbTimeStamp of 1 is far older than DAY, so this load reports STALE.
		Files.write(file, json.replaceFirst("\"dbTimeStamp\":\\d+", "\"dbTimeStamp\":1").getBytes("UTF-8"));
		host.deliver(load(FILE, DAY));
		// Without its leading '{' the JSON cannot be parsed, which gives PLAYLIST_NOT_LOADED with
		// ERROR_LOADING.
		Files.write(file, json.substring(1).getBytes("UTF-8"));
		host.deliver(load(FILE, DAY));
		// An empty file name is reported differently: as an ERROR broadcast with ERROR_LOADING.
		host.deliver(load("", DAY));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE",
				"PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), seen);
	}

	@Test
	public void expandBuildsTheArraysOnTheTemplateAndSavesIt() {
		Playlist template = lessons(false);
		Audio488399_PlaylistManager.setLoadedPlaylist(template);
		// The player holds the template, so the check below can see it replaced.
		host.service(AudioService.class).setPlaylist(template);
		host.deliver(expand());
		Playlist expanded = Audio488399_PlaylistManager.getLoadedPlaylist();
		// the player that holds the template takes the expanded playlist
		assertSame(expanded, host.service(AudioService.class).getPlaylist());
		assertEquals(app.getResources().getStringArray(R.array.Audio488399_track_titles)[2], expanded.getItem(2).title);
		assertEquals(Arrays.asList(Audio488399.class.getName(), "Audio488399"), Arrays.asList(expanded.playlistId, expanded.folder));
		// Clearing the loaded playlist makes the load read back the file that the expansion saved.
		Audio488399_PlaylistManager.setLoadedPlaylist(null);
		host.deliver(load(FILE, DAY));
		assertEquals(expanded.items, Audio488399_PlaylistManager.getLoadedPlaylist().items);
		// With no loaded playlist there is no template to expand, which gives ERROR_EXPANDING.
		Audio488399_PlaylistManager.setLoadedPlaylist(null);
		host.deliver(expand());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR ERROR_EXPANDING"), seen);
	}

	@Test
	public void cancelEndsALoadOrExpansionUnderWay() throws Exception {
		File fifo = fifo();
		// Called directly so the test thread goes on while the load waits to open the pipe.
		manager.onStartCommand(load(FILE, DAY), 0, 1);
		// Opening the write end lets the load's open proceed; the cancel arrives while the load
		// reads, and the '{' plus the close give it input that ends.
		try (OutputStream out = open(() -> new FileOutputStream(fifo))) {
			manager.onStartCommand(intent("CANCEL", null), 0, 2);
			out.write('{');
		}
		// Queued behind the cancelled load, on the same service.
		host.deliver(expand());
		// The cancel ends the load and also the expansion queued behind it.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), seen);
	}

	@Test
	public void anotherInstanceReadsTheStateBack() throws Exception {
		File fifo = fifo();
		// The save blocks while opening the pipe for writing, and its state stays SAVING.
		manager.onStartCommand(intent("SAVE", FILE), 0, 1);
		// A second instance that reads the state back instead of the one doing the work.
		Audio488399_PlaylistManager other = Robolectric.buildService(Audio488399_PlaylistManager.class).create().get();
		// The save stays SAVING until the test opens its end of the pipe.
		TestHost.waitFor(() -> Audio488399_PlaylistManager.getState(other) == PlaylistState.SAVING);
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(Audio488399_PlaylistManager.isSaving(other),
				Audio488399_PlaylistManager.isLoading(other), Audio488399_PlaylistManager.isExpanding(other)));
		// Reading to end of file takes everything the save writes and lets it finish.
		try (InputStream in = open(() -> new FileInputStream(fifo))) {
			while (in.read() != -1) {
			}
		}
		// An intent without an action waits for the save and does nothing.
		host.deliver(new Intent(app, Audio488399_PlaylistManager.class));
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), seen);
		assertFalse(Audio488399_PlaylistManager.isSaving(other));
		// The other instance reads SAVED once the save has ended.
		assertEquals(PlaylistState.SAVED, Audio488399_PlaylistManager.getState(other));
	}
}
