package com.velsafen.ta3alom.logha.alfarancia;

// SKELETON: fields and signatures fixed; behaviour to be completed.
public class CacheItem {
	public enum State {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public State state = State.NONE;
	public String fileName;
	public boolean onExternalStorage;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
