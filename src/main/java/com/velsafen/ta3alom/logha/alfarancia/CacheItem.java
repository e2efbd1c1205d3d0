package com.velsafen.ta3alom.logha.alfarancia;

/** One track of the cache list: its state, its cached file and its stored play position. */
public class CacheItem {
	/** The state of an item, from queued for download to playing. */
	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public State state = State.NONE;
	/** The name of the cached file in the cache directory, or null when there is none. */
	public String fileName;
	/** True when the cached file was found in the cache directory on external storage. */
	public boolean onExternalStorage;
	/** True while the item holds a downloaded file: the item is then cached. */
	boolean reserved;
	/** The stored play position. */
	int value;

	/** An item that is in no list. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	/** A copy of this item. */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.fileName = fileName;
		item.onExternalStorage = onExternalStorage;
		item.reserved = reserved;
		item.value = value;
		return item;
	}
}
