/*
 * Tests setting a lesson as ringtone, notification or alarm sound through the screen's context
 * menu and the ringtone service. setUp mounts external storage, grants the storage permission and
 * launches the screen. A local receiver records the service's success and error actions in order.
 * Tests then adjust write-settings access, storage permission, storage state and phone type, pick
 * a menu action, answer any dialog, and deliver the service starts to see which default sound ends
 * up set.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One entry per success or error broadcast from the ringtone service, in arrival order.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private TestHost host;
	private Audio488399 activity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(STORAGE);
		host = new TestHost();
		activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
	}

	private void canWrite(boolean allowed) {
		// The write-settings app op for this app's uid decides access: allowed grants it and
		// errored refuses it.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Picks a context menu action (its group) for the track at the position. */
	private void select(int group, int position) {
		// The item's id carries the row position and its group the action. In these tests group 1
		// sets the ringtone, 2 the notification sound and 3 the alarm sound.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		// Idling lets any dialog or permission request that the action posts appear before the
		// caller checks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the message of the dialog on screen and cancels it or clicks a button. */
	private void answer(int message, Integer button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		if (button == null) {
			dialog.cancel();
		} else {
			dialog.getButton(button).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenIsAskedFirst() {
		canWrite(false);
		shadowOf(app).denyPermissions(STORAGE);
		select(3, 0);
		// With neither write-settings access nor storage, the write-settings request comes first.
		// Cancelling it drops the pending action, so a later result for request code 50 asks for
		// no permission.
		answer(R.string.write_settings_permission_request, null);
		canWrite(true);
		activity.onActivityResult(50, 0, null);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		canWrite(false);
		select(2, 0);
		// Accepting opens the system write-settings screen for this package with request code 50.
		// Once access is granted and that result comes back, storage is requested with the
		// action's group, 2, as the request code.
		answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		assertEquals(50, settings.requestCode);
		canWrite(true);
		shadowOf(activity).receiveResult(settings.intent, 0, null);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void storagePermissionIsRequestedAndOnlyAGrantSetsTheSound() {
		shadowOf(app).denyPermissions(STORAGE);
		select(1, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
		// Granting the request resumes the ringtone action, so once the service runs a default
		// ringtone is set.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		host.deliverStartedServices();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE) != null);

		// After an earlier denial the rationale comes first.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		// With the rationale flag set, the alarm action shows the explanation dialog before
		// asking. A denial then ends the action, and no alarm sound is set.
		select(3, 0);
		answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
		request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(3, request.requestCode);
		activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		host.deliverStartedServices();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
	}

	/** The content of the default sound of the type. */
	private byte[] sound(int type) throws Exception {
		return app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)).readAllBytes();
	}

	@Test
	public void serviceCopiesRegistersAndSetsTheLesson() throws Exception {
		select(2, 0);
		host.deliverStartedServices();
		// Setting row 0 as notification sound copies the bundled asset byte for byte.
		assertArrayEquals(app.getAssets().open("Audio488399/lesson_01_bonjour.ogg").readAllBytes(), sound(TYPE_NOTIFICATION));
		// The first media store insert describes the copy: it is filed under the notifications
		// folder, titled with the lesson label, and flagged as a notification sound only.
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(Environment.DIRECTORY_NOTIFICATIONS, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertEquals("Leçon 1 : Bonjour", values.getAsString(MediaStore.MediaColumns.TITLE));
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
				values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION), values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));

		// A track from a file, then one whose file is missing.
		File file = new File(app.getFilesDir(), "own.ogg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(1);
		}
		AudioItem.Builder item = new AudioItem.Builder();
		item.uri = file.getPath();
		// The first pass sets the one-byte file as the alarm. The second reuses the builder with a
		// missing path, which fails and leaves the earlier alarm sound in place.
		for (int i = 0; i < 2; i++) {
			host.deliver(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item.build())
					.putExtra(SetRingtoneService.RINGTONE_TYPE, TYPE_ALARM));
			item.uri = "/missing.ogg";
		}
		assertArrayEquals(new byte[] {1}, sound(TYPE_ALARM));
		// The first success comes from the notification set above, then one for the file and an
		// error for the missing path.
		assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET, SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR), broadcasts);
	}

	@Test
	public void refusalsAreShownAsToasts() {
		AudioItem.Builder live = new AudioItem.Builder();
		live.uri = "http://127.0.0.1/live";
		live.type = AudioItem.Type.LIVE_STREAM;
		((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.items.set(1, live.build());
		select(2, 1);
		assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());

		// Read-only storage makes the alarm action refuse with a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		select(3, 0);
		assertEquals("Unable to set the alarm sound: no writable storage.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device with no phone type refuses the ringtone, and no service start is left queued.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
