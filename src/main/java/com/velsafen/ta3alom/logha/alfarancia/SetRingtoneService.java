package com.velsafen.ta3alom.logha.alfarancia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the matching
 * shared storage folder (Ringtones, Notifications or Alarms), registers the copy with MediaStore
 * and makes it the default sound for its type. Answers with a RINGTONE_SET or ERROR local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
	public static final String AUDIO_ITEM = "com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.velsafen.ta3alom.logha.alfarancia.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action;
		try {
			InputStream in = item.isAsset() ? getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + item.uri) : new FileInputStream(item.uri);
			try {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
			} finally {
				in.close();
			}
			action = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			action = ERROR;
		}
		Intent response = new Intent(action);
		response.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(response);
	}

	/**
	 * Writes the track into the public folder for the type, registered in MediaStore's audio table
	 * as a sound of that type with the item's title, and returns its content uri. From Android 10
	 * MediaStore creates the file and owns its path; before that the file is written at its path
	 * and then registered.
	 */
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		String directoryName = getDirectoryName(type);
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		Uri uri;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if(uri == null) {
				throw new IOException("Unable to register " + name);
			}
			copy(in, resolver.openOutputStream(uri));
		} else {
			File directory = Environment.getExternalStoragePublicDirectory(directoryName);
			directory.mkdirs();
			File file = new File(directory, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if(uri == null) {
				throw new IOException("Unable to register " + name);
			}
		}
		return uri;
	}

	/** Copies the stream into out and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
		}
	}

	private static String getDirectoryName(int type) {
		switch(type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return Environment.DIRECTORY_RINGTONES;
		}
	}
}
