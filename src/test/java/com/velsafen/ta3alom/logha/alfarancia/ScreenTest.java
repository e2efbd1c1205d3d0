/*
 * Runs the lesson screen as a user would and checks what it shows: rows, the current-row mark, the
 * control bar, the shuffle and repeat indicators, the options and long-press menus, sharing, and a
 * rotation. setUp launches the screen through the shared host and builds the two colour filters
 * the indicators are expected to carry. Helpers click or pick a menu item and then deliver queued
 * service starts. They idle the main looper before reading rows or menus, so layout and menu
 * preparation have run. Modes are also read back from the screen's shared preferences to show that
 * they persist.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The lesson screen as a user runs it: launch, taps, menus, long presses and a rotation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private TestHost host;
	private ActivityController<Audio488399> controller;
	private Audio488399 screen;
	private String[] titles;
	/** The controls' colours on their background: on (primary) and off (secondary). */
	private ColorFilter on, off;

	@Before
	public void launch() {
		host = new TestHost();
		controller = host.launch(new Intent(Intent.ACTION_MAIN));
		screen = controller.get();
		titles = screen.getResources().getStringArray(R.array.Audio488399_track_titles);
		// The expected filters tint with the toolbar theme's primary and secondary colours in
		// SRC_IN mode. PorterDuffColorFilter equality compares colour and mode, so assertEquals
		// can match them against the indicators' filters.
		Context toolbar = ThemeUtils.getThemedContext(screen, ThemeUtils.getThemeResId(screen, R.attr.toolbar_theme));
		on = new PorterDuffColorFilter(ThemeUtils.getPrimaryColor(toolbar), PorterDuff.Mode.SRC_IN);
		off = new PorterDuffColorFilter(ThemeUtils.getSecondaryColor(toolbar, 0), PorterDuff.Mode.SRC_IN);
	}

	private String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.deliverStartedServices();
	}

	private View row(int position) {
		// Idling first lets the recycler lay out and bind its rows; a row that is not laid out
		// would come back null.
		shadowOf(Looper.getMainLooper()).idle();
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private boolean marked(int position) {
		// The current row is marked by a bold title typeface.
		return ((TextView)row(position).findViewById(R.id.title)).getTypeface() == Typeface.DEFAULT_BOLD;
	}

	/** The toolbar's options menu, prepared afresh. */
	private Menu menu() {
		// Invalidating and idling reruns menu preparation, so checked states reflect the modes as
		// they are now.
		screen.supportInvalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu();
	}

	private void select(int itemId) {
		menu().performIdentifierAction(itemId, 0);
		host.deliverStartedServices();
	}

	private String sharedText() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/**
	 * Modes are stored under this preferences name, which is how a relaunched screen reads them
	 * back.
	 */
	private String mode(String key) {
		return screen.getSharedPreferences("com.velsafen.ta3alom.logha.alfarancia.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	private ColorFilter color(int id) {
		return ((ImageView)screen.findViewById(id)).getColorFilter();
	}

	private int icon(int id) {
		// Compares drawables by the resource they were created from, which tells the one-track
		// repeat icon from the plain one.
		return shadowOf(((ImageView)screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensOnTheBundledLessonsWithEmptyControls() throws Exception {
		String[] files = screen.getResources().getStringArray(R.array.Audio488399_track_files);
		String[] descriptions = screen.getResources().getStringArray(R.array.Audio488399_track_descriptions);
		assertTrue(screen.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
		for(int i = 0; i < files.length; i++) {
			// Opening each file checks that it is bundled under the Audio488399 asset folder,
			// since opening a missing asset throws.
			screen.getAssets().open("Audio488399/" + files[i]).close();
			assertEquals(titles[i], text(row(i), R.id.title));
			assertEquals(descriptions[i], text(row(i), R.id.description));
		}
		assertTrue(screen.findViewById(R.id.music_controls) instanceof LinearLayout);
		View controls = screen.findViewById(R.id.music_controls);
		assertEquals(screen.getString(R.string.no_track), text(controls, R.id.track_title));
		assertEquals("0:00", text(controls, R.id.time_current));
		assertEquals("0:00", text(controls, R.id.time_total));
		ActionBar actionBar = screen.getSupportActionBar();
		assertEquals(screen.getString(R.string.Audio488399_activity_title), ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle());
		// The display options leave out the home-as-up arrow.
		assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Test
	public void nextAndPreviousMoveTheMarkAndPlayNothing() {
		// Row 0 is marked at launch. Next and previous only move the mark: the service stays
		// stopped and the play button stays visible.
		assertTrue(marked(0));
		click(R.id.next);
		assertFalse(marked(0));
		assertTrue(marked(1));
		click(R.id.prev);
		assertTrue(marked(0));
		assertFalse(marked(1));
		assertFalse(host.service(AudioService.class).isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleTogglesAndIsKeptForTheNextStart() {
		assertEquals(off, color(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(on, color(R.id.indicator_shuffle));
		assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
		// Destroying and relaunching the screen shows that shuffle is restored from preferences,
		// both on the indicator and as the checked menu item.
		controller.pause().stop().destroy();
		controller = host.launch(new Intent(Intent.ACTION_MAIN));
		screen = controller.get();
		assertEquals(on, color(R.id.indicator_shuffle));
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		// The menu turns shuffle off, stored as SEQUENTIAL, and two indicator clicks then turn it
		// on and off again.
		select(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
		assertEquals(off, color(R.id.indicator_shuffle));
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(off, color(R.id.indicator_shuffle));
	}

	@Test
	public void repeatCyclesAndTheMenuSetsTheCheckedMode() {
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		ColorFilter[] colors = {on, on, off};
		String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
		// Each click steps repeat through ONE_TRACK, ALL_TRACKS and OFF, with a matching toast,
		// icon, colour and stored value. Only the one-track mode has its own icon, and only OFF
		// uses the secondary colour.
		for(int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(icons[i], icon(R.id.indicator_repeat));
			assertEquals(colors[i], color(R.id.indicator_repeat));
			assertEquals(modes[i], mode("REPEAT_MODE"));
		}
		// The cycle ends at OFF, which the menu shows as checked. Picking single from the menu
		// then updates the stored value, the icon and the checks together.
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
		select(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(menu().findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void shareSendsTheCurrentRowsLabel() {
		// Moving the mark to row 1 makes share send that row's title, even though nothing is
		// playing.
		click(R.id.next);
		select(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, titles[1]), sharedText());
	}

	@Test
	public void longPressOpensTheRowsMenuAndSharesIt() {
		int[] withRadio = {R.string.audio_context_menu_track_info, R.string.audio_context_menu_ringtone,
				R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound, R.string.audio_context_menu_share};
		// The long-press dialog is titled with the row's title and lists five actions.
		AlertDialog dialog = longPress(2);
		assertEquals(titles[2], shadowOf(dialog).getTitle());
		assertItems(withRadio, dialog.getListView().getAdapter());
		dialog.dismiss();
		// With no phone type the ringtone action is left out, so share moves from position 4 to
		// position 3.
		shadowOf((TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		dialog = longPress(2);
		assertItems(new int[] {withRadio[0], withRadio[2], withRadio[3], withRadio[4]}, dialog.getListView().getAdapter());
		shadowOf(dialog).clickOnItem(3);
		assertEquals(screen.getString(R.string.listening_to, titles[2]), sharedText());
	}

	private AlertDialog longPress(int position) {
		// A true return means the long press was handled.
		assertTrue(row(position).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		return dialog;
	}

	private void assertItems(int[] names, ListAdapter items) {
		assertEquals(names.length, items.getCount());
		for(int i = 0; i < names.length; i++) {
			assertEquals(screen.getString(names[i]), items.getItem(i).toString());
		}
	}

	@Test
	public void rotationKeepsTheStatusAndModes() {
		// One repeat click sets one-track repeat and one shuffle click turns shuffle on, so the
		// rotation has non-default modes to keep.
		click(R.id.indicator_repeat);
		click(R.id.indicator_shuffle);
		String status = text(screen.findViewById(R.id.music_controls), R.id.track_title);
		Configuration landscape = new Configuration(screen.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the screen as a new instance. The status text, repeat
		// icon and shuffle colour must all carry over.
		controller.configurationChange(landscape);
		host.deliverStartedServices();
		assertTrue(screen != controller.get());
		screen = controller.get();
		assertEquals(status, text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
		assertEquals(on, color(R.id.indicator_shuffle));
	}
}
