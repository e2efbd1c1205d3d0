/*
 * Drives the audio lesson screen and its playback service together under Robolectric, checking
 * what a user sees and what the service reports. Each test launches the screen through a shared
 * host, acts on it, then has the host deliver the service starts those actions queued, so the
 * service has handled them before assertions run. The main looper is advanced by hand to let
 * playback time pass. A local broadcast receiver records every state change or error message in
 * order, so tests can compare a whole sequence of playback events.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Prefix shared by the service's action, broadcast and extra names; each key below is built by
	 * appending to it.
	 */
	private static final String P = "com.velsafen.ta3alom.logha.alfarancia.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order by the receiver registered in setUp, one entry per broadcast.
	 */
	private final List<String> events = new ArrayList<>();
	private TestHost host;
	private AudioService service;
	private Audio488399 activity;

	@Before
	public void setUp() {
		host = new TestHost();
		// The service is fetched once here and the same object is queried in every test, so reads
		// through it reflect the commands the host delivered.
		service = host.service(AudioService.class);
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		// An intent filter rejects any intent that carries a category the filter does not list, so
		// the default category is added to let such broadcasts match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(P + "extra.STATE");
				// A state broadcast contributes its state name; an error broadcast has no state
				// extra, so its message is recorded instead, keeping both kinds in one ordered
				// list.
				events.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
			}
		}, filter);
	}

	private void launch(Intent intent) {
		activity = host.launch(intent).get();
	}

	private void tap(int row) {
		activity.onItemClick(row);
		// Delivering the queued service starts after the tap makes the service handle the play
		// command before the caller asserts.
		host.deliverStartedServices();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.deliverStartedServices();
	}

	/**
	 * Advances the paused main looper's clock, running each timed task that falls due within that
	 * span, such as progress updates and the track-end callback.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String title(int track) {
		return app.getResources().getStringArray(R.array.Audio488399_track_titles)[track];
	}

	private int index() {
		return service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow() {
		launch(new Intent(Intent.ACTION_MAIN));
		tap(0);
		assertEquals(asList("Preparing", "Playing"), events);
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(title(0), text(R.id.track_title));
		assertEquals("0:08", text(R.id.time_total));
		idleFor(1000);
		// After 1000 ms of looper time the clock reads one second, and the seek bar holds the
		// position in milliseconds, allowed to be 100 ms off.
		assertEquals("0:01", text(R.id.time_current));
		assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 100);
	}

	@Test
	public void pauseBlinksPlayResumesAndStopClears() {
		launch(new Intent(Intent.ACTION_MAIN));
		tap(0);
		idleFor(2000);
		click(R.id.pause);
		View time = activity.findViewById(R.id.time_current);
		// While paused, the current time blinks: it is hidden 500 ms after the pause and shown
		// again at 1000 ms.
		idleFor(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		idleFor(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		int paused = service.getCurrentPosition();
		// Two seconds were played before the pause, so the stored position is at least 2000.
		assertTrue(paused >= 2000);
		click(R.id.play);
		idleFor(1000);
		// Resuming continues from the paused position, not from the start: 1000 ms later the
		// position is paused + 1000, within 100 ms.
		assertEquals(paused + 1000, service.getCurrentPosition(), 100);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.deliverStartedServices();
		assertTrue(service.isStopped());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousFollowThePlayOrder() {
		launch(new Intent(Intent.ACTION_MAIN));
		tap(0);
		click(R.id.next);
		assertEquals(1, index());
		click(R.id.prev);
		assertEquals(0, index());
		click(R.id.indicator_shuffle);
		// The shuffle click gives the playlist a shuffled order. Next must then take the item
		// after the current one in that order, wrapping with modulo 3 because the list has three
		// tracks.
		List<AudioItem> order = service.getPlaylist().shuffledItems;
		int position = order.indexOf(service.getCurrentItem());
		click(R.id.next);
		assertSame(order.get((position + 1) % 3), service.getCurrentItem());
		assertTrue(service.isPlaying());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		launch(new Intent(Intent.ACTION_MAIN));
		// Row 2 is the last of the three tracks, so with repeat off its end has nowhere to go and
		// playback stops.
		tap(2);
		idleFor(TestHost.TRACK_MILLIS);
		assertTrue(service.isStopped());
		// One click sets repeat to a single track, so the end of row 2 restarts it and the
		// position falls back under one second.
		click(R.id.indicator_repeat);
		tap(2);
		idleFor(TestHost.TRACK_MILLIS);
		assertEquals(2, index());
		assertTrue(service.getCurrentPosition() < 1000);
		// A second click moves on to repeating all tracks, so the end of row 2 wraps to row 0 and
		// playback keeps going.
		click(R.id.indicator_repeat);
		idleFor(TestHost.TRACK_MILLIS);
		assertEquals(0, index());
		assertTrue(service.isPlaying());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		launch(new Intent(Intent.ACTION_MAIN));
		tap(0);
		SeekBar bar = activity.findViewById(R.id.seekbar);
		// Calls the listener as if the user dragged the bar to 5000 ms. Idling the looper runs the
		// work this posts, after which the service position and the clock both read five seconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, service.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));
	}

	@Test
	public void autoPlayTrackPlaysOnceConnected() {
		// The extra asks the screen to play row 1 as soon as it is connected to the service, with
		// no tap needed.
		launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 1));
		assertTrue(service.isPlaying());
		assertEquals(title(1), service.getNowPlayingText());
	}

	@Test
	public void aTrackThatCannotBePreparedShowsTheError() {
		// A provider that returns no media info makes preparing any source fail, so the service
		// stops and the title line shows the error text with the track's title.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		launch(new Intent(Intent.ACTION_MAIN));
		tap(1);
		assertTrue(service.isStopped());
		assertEquals(app.getString(R.string.error_playing_track, title(1)), text(R.id.track_title));
	}

	@Test
	public void aFailingRemoteTrackIsTriedAgainBeforeTheError() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(TestHost.TRACK_MILLIS, 0);
		// The player reports an error 100 ms into each playback, on a source address that is never
		// reached.
		info.scheduleErrorAtOffset(100, 1, 0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> info);
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "remote";
		builder.setTracks(new String[] {"http://127.0.0.1:9/a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"AUDIO_FILE"});
		service.setPlaylist(builder.build());
		host.deliver(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0));
		idleFor(1000);
		// The test expects two retries: three Preparing/Playing pairs, then Stopped, then the
		// error message built from the track title.
		assertEquals(2, service.retryCount);
		assertEquals(asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped",
				app.getString(R.string.error_playing_track, "A")), events);
	}

	@Test
	public void playLoadsAMissingPlaylistAndAnExpansionReachesTheService() throws Exception {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "lessons";
		builder.path = "Audio488399/playlist";
		String[] files = app.getResources().getStringArray(R.array.Audio488399_track_files);
		builder.setTracks(files, files, files, new String[] {"AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE"});
		// Writes the "lessons" playlist to a private file, so the manager's load intent has
		// something to read.
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("lessons.json", 0))) {
			new Playlist.PlaylistLoader(builder.build()).write(out);
		}
		Intent load = Audio488399_PlaylistManager.createLoadIntent(app, "lessons.json");
		// The service does not yet hold a playlist with this id, so the play command carries a
		// pending intent that loads it. Delivering the started services runs that load before
		// track 2 starts playing.
		host.deliver(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", "lessons")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		host.deliverStartedServices();
		assertEquals("lessons", service.getPlaylist().playlistId);
		assertEquals(files[2], service.getCurrentItem().uri);
		assertTrue(service.isPlaying());

		// The manager is handed the service's playlist and then asked to expand it with the four
		// track arrays, named by resource id. Afterwards the service must hold the manager's
		// playlist object itself, with track 2 still current.
		Audio488399_PlaylistManager.setLoadedPlaylist(service.getPlaylist());
		Intent expand = new Intent(Audio488399_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio488399_PlaylistManager.class);
		String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		int[] ids = {R.array.Audio488399_track_files, R.array.Audio488399_track_titles, R.array.Audio488399_track_descriptions, R.array.Audio488399_track_types};
		for (int i = 0; i < 4; i++) {
			expand.putExtra(P + "PlaylistManager.extra." + arrays[i] + "_RES_ID", ids[i]);
		}
		host.deliver(expand);
		assertSame(Audio488399_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
		assertEquals(2, index());
	}
}
