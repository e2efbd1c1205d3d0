package com.velsafen.ta3alom.logha.alfarancia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a finished download in a cache list that is not the current one: SET_DOWNLOADED marks
 * KEY as downloaded to PATH in the list AUDIO_CACHE_FILENAME (the registered map, else its file)
 * and writes the list, then broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final int NOTIFICATION_ID = 0x0ac5a7f;

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.KEY");
		String path = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PATH");
		String result = "ERROR";
		try {
			AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
			if (cacheMap == null) {
				cacheMap = new AudioCacheMap(null);
				try {
					cacheMap.readFrom(this, filename);
				} catch (FileNotFoundException e) {
					// a list without a file starts empty
				}
			}
			cacheMap.setFilePath(key, path);
			cacheMap.setReserved(key, true);
			cacheMap.setStatus(key, CacheItem.State.DOWNLOADED);
			cacheMap.writeTo(this, filename);
			result = cancelled ? "CANCELLED" : "SAVED";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}

		Intent broadcast = new Intent("com.velsafen.ta3alom.logha.alfarancia.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.KEY", key);
		broadcast.putExtra("com.velsafen.ta3alom.logha.alfarancia.extra.PATH", path);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
