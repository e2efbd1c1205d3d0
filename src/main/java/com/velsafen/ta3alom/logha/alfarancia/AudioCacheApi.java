package com.velsafen.ta3alom.logha.alfarancia;

import android.app.PendingIntent;

/** What clients of the audio cache can ask of it. */
public interface AudioCacheApi {
	/** Told whenever the state of a cached item changes. */
	interface StatusListener {
		void onStatusChanged(String fromUri, CacheItem.State status);
	}

	boolean isManaged(String fromURI);

	boolean isCached(String fromURI);

	void setValue(String fromURI, int value);

	void setStatus(String fromURI, CacheItem.State status);

	void setReserved(String fromURI, boolean reserved);

	boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String fromURI);

	boolean deleteFile(String fromURI);

	CacheItem getItem(String fileId);

	String getFilePath(String fromURI);
}
