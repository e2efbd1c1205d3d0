/*
 * Checks the playlist's advance rules directly, without a screen or a service. A helper builds
 * three tracks "a", "b" and "c" with a chosen repeat mode. The tests step with next and previous
 * and read the current index, and they also check when the bundled track list counts as
 * expandable.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.velsafen.ta3alom.logha.alfarancia.Playlist.AdvanceTrigger;
import com.velsafen.ta3alom.logha.alfarancia.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Index 0 is current after building, and each test below starts from there unless it sets the
	 * index itself.
	 */
	private static Playlist abc(RepeatMode repeatMode) {
		Playlist.Builder builder = new Playlist.Builder("id", "Audio488399/p");
		builder.repeatMode = repeatMode;
		String[] files = { "a", "b", "c" };
		return builder.setTracks(files, files, files, new String[] { "AUDIO_FILE", "AUDIO_FILE", "AUDIO_FILE" }).build();
	}

	@Test
	public void repeatModesDecideATrackEndWhileTheUserAlwaysMovesOn() {
		Playlist off = abc(RepeatMode.OFF);
		// With repeat off, a track end moves 0→1→2 and returns false at the last track, leaving
		// index 2. A manual next wraps to 0, and previous from 0 wraps back to 2.
		assertTrue(off.next(AdvanceTrigger.TRACK_END));
		assertTrue(off.next(AdvanceTrigger.TRACK_END));
		assertFalse(off.next(AdvanceTrigger.TRACK_END));
		assertEquals(2, off.getCurrentIndex());
		assertTrue(off.next(AdvanceTrigger.MANUAL));
		assertEquals(0, off.getCurrentIndex());
		assertTrue(off.previous());
		assertEquals(2, off.getCurrentIndex());

		Playlist one = abc(RepeatMode.ONE_TRACK);
		// Repeating one track makes a track end return true but stay on index 0, while a manual
		// next still moves on to 1.
		assertTrue(one.next(AdvanceTrigger.TRACK_END));
		assertEquals(0, one.getCurrentIndex());
		one.next(AdvanceTrigger.MANUAL);
		assertEquals(1, one.getCurrentIndex());

		Playlist all = abc(RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertTrue(all.next(AdvanceTrigger.TRACK_END));
		assertEquals(0, all.getCurrentIndex());
	}

	@Test
	public void shuffleModeFollowsTheShuffledOrder() {
		Playlist playlist = abc(RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffled order is c, a, b. From a (index 0) a track end reaches b (index 1), the end
		// of that order, so the next track end returns false. Two previous steps go b→a→c (index
		// 2), and one more wraps from the start of the order to b (index 1).
		playlist.shuffledItems = new ArrayList<AudioItem>(Arrays.asList(playlist.getItem(2), playlist.getItem(0), playlist.getItem(1)));
		assertTrue(playlist.next(AdvanceTrigger.TRACK_END));
		assertEquals(1, playlist.getCurrentIndex());
		assertFalse(playlist.next(AdvanceTrigger.TRACK_END));
		playlist.previous();
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void onlyTracksBesidesBundledAssetsMakeThePlaylistExpandable() {
		final Context app = RuntimeEnvironment.getApplication();
		assertFalse(Playlist.isExpandable(app));
		final Resources resources = app.getResources();
		Context remote = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				// Only the track file array is replaced, with one bundled name and one https
				// address; every other id falls through to the real resources. This mixture makes
				// the playlist expandable, while the app's own bundled list does not.
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						return id == R.array.Audio488399_track_files ? new String[] { "a.ogg", "https://127.0.0.1/b.mp3" }
								: resources.getStringArray(id);
					}
				};
			}
		};
		assertTrue(Playlist.isExpandable(remote));
	}
}
