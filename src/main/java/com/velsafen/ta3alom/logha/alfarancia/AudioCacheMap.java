package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache list: the cache items of the tracks, keyed by their URI. It is read and written as an
 * app-private file by the loader, saver and updater services while the cache service changes it,
 * so every access is synchronized.
 */
public class AudioCacheMap {
	/** Told when the map has deleted a cached file. */
	public interface DeleteCallback {
		void onDeleteResult(String fromURI, String toPath, boolean deleted);
	}

	/** A map that holds no items. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Told of every status change. */
	public AudioCacheApi.StatusListener statusListener;
	/** Told when a cached file that was replaced by another has been deleted. */
	public DeleteCallback deleteCallback;

	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/** The item of a URI, added in state NONE when the map does not hold it yet. */
	private CacheItem obtain(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
		}
		return item;
	}

	/** The state of an item, NONE when the map does not hold it. */
	public synchronized CacheItem.State getState(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null ? item.state : CacheItem.State.NONE;
	}

	/** True when the map holds an item for the URI. */
	public synchronized boolean isManaged(String fromURI) {
		return items.containsKey(fromURI);
	}

	/** True when the item holds a downloaded file. */
	public synchronized boolean isCached(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null && item.reserved;
	}

	/** Stores the play position of a held item. */
	public synchronized void setValue(String fromURI, int value) {
		CacheItem item = items.get(fromURI);
		if (item != null) {
			item.value = value;
		}
	}

	/** Sets the state of an item, adding it when needed, and tells the status listener of a change. */
	public void setStatus(String fromURI, CacheItem.State status) {
		boolean changed;
		synchronized (this) {
			changed = !items.containsKey(fromURI);
			CacheItem item = obtain(fromURI);
			changed |= item.state != status;
			item.state = status;
		}
		AudioCacheApi.StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChanged(fromURI, status);
		}
	}

	/** Marks an item, added when needed, as holding a downloaded file or not. */
	public synchronized void setReserved(String fromURI, boolean reserved) {
		obtain(fromURI).reserved = reserved;
	}

	/** Flags the file of a held item as found on external storage or not. */
	public synchronized void setOnExternalStorage(String fromURI, boolean onExternalStorage) {
		CacheItem item = items.get(fromURI);
		if (item != null) {
			item.onExternalStorage = onExternalStorage;
		}
	}

	/** The path of the item's file, empty when it has none. */
	public synchronized String getFilePath(String fromURI) {
		CacheItem item = items.get(fromURI);
		if (item == null || item.fileName == null || item.fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getAbsolutePath();
	}

	/** The cache directory: audio_cache in the app's external files, or in its files without them. */
	public String getDirectory() {
		Context context = AudioApplication.getContext();
		File base = context.getExternalFilesDir(null);
		if (base == null) {
			base = context.getFilesDir();
		}
		return new File(base, "audio_cache").getAbsolutePath();
	}

	/**
	 * A new path in the cache directory for the URI's file, named after the URI and numbered when
	 * the name is taken by a file or by another item.
	 */
	public synchronized String generateFilePath(String fromURI) {
		String name = URLUtil.guessFileName(fromURI, null, null);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isFileNameUsed(file.getName()); i++) {
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	private boolean isFileNameUsed(String fileName) {
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the file of an item, adding it when needed. A different file that the item held before
	 * is deleted in the background and the delete callback told.
	 */
	public synchronized void setFilePath(final String fromURI, String toPath) {
		final String oldPath = getFilePath(fromURI);
		obtain(fromURI).fileName = toPath != null && toPath.length() > 0 ? new File(toPath).getName() : null;
		if (oldPath.length() > 0 && !oldPath.equals(getFilePath(fromURI)) && new File(oldPath).exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public void onDeleteResult(boolean deleted) {
					DeleteCallback callback = deleteCallback;
					if (callback != null) {
						callback.onDeleteResult(fromURI, oldPath, deleted);
					}
				}
			}).execute(oldPath);
		}
	}

	/** The item of a URI, or an empty item when the map does not hold it. */
	public synchronized CacheItem getItem(String fromURI) {
		CacheItem item = items.get(fromURI);
		return item != null ? item : CacheItem.empty();
	}

	/** Takes in copies of the other map's items, which replace the items of the same URIs. */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				items.put(entry.getKey(), entry.getValue().copy());
			}
		}
	}

	/** Replaces the items with those of the app-private file; FileNotFoundException when it is missing. */
	synchronized void readFrom(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			items.clear();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String fromURI = in.readUTF();
				item.state = CacheItem.State.valueOf(in.readUTF());
				item.fileName = in.readUTF();
				item.onExternalStorage = in.readBoolean();
				item.reserved = in.readBoolean();
				item.value = in.readInt();
				items.put(fromURI, item);
			}
		} finally {
			in.close();
		}
	}

	/** Writes the items to the app-private file. */
	synchronized void writeTo(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeUTF(item.fileName != null ? item.fileName : "");
				out.writeBoolean(item.onExternalStorage);
				out.writeBoolean(item.reserved);
				out.writeInt(item.value);
			}
		} finally {
			out.close();
		}
	}
}
