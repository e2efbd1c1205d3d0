package com.velsafen.ta3alom.logha.alfarancia;

// SKELETON: signatures fixed; behaviour to be completed.
public class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleteResult(String fromURI, String toPath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public AudioCacheApi.StatusListener statusListener;
	public DeleteCallback deleteCallback;

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	public CacheItem.State getState(String fromURI) { return CacheItem.State.NONE; }
	public boolean isManaged(String fromURI) { return false; }
	public boolean isCached(String fromURI) { return false; }
	public void setValue(String fromURI, int value) { }
	public void setStatus(String fromURI, CacheItem.State status) { }
	public void setReserved(String fromURI, boolean reserved) { }
	public String getFilePath(String fromURI) { return ""; }
	public String getDirectory() { return ""; }
	public String generateFilePath(String fromURI) { return ""; }
	public void setFilePath(String fromURI, String toPath) { }
	public CacheItem getItem(String fromURI) { return CacheItem.empty(); }
	public void mergeFrom(AudioCacheMap other) { }
}
