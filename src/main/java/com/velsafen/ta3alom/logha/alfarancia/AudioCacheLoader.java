package com.velsafen.ta3alom.logha.alfarancia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache list FILENAME from its app-private file, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.velsafen.ta3alom.logha.alfarancia.extra.FILENAME");
		String result;
		try {
			AudioCacheMap cacheMap = new AudioCacheMap(null);
			cacheMap.readFrom(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				AudioCacheService.registerCacheMap(filename, cacheMap);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.velsafen.ta3alom.logha.alfarancia.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
