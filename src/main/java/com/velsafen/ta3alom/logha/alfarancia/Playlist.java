package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode. The current
 * index always points into items; in shuffle mode next and previous follow shuffledItems.
 */
public class Playlist {
	public enum PlaylistMode {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** What moves a playlist on: the user, or the end of a track. */
	public enum AdvanceTrigger {
		MANUAL,
		TRACK_END
	}

	public String playlistId;
	public String path;
	/** The asset folder of the bundled tracks: the folder part of path. */
	public String folder;
	public String source;
	public String title;
	public String ownerId;
	public String name;
	public String tag;
	public int version;
	public PlaylistMode mode = PlaylistMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ArrayList<AudioItem> items;
	public ArrayList<AudioItem> shuffledItems;
	public long timestamp;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	private int currentIndex = -1;

	private Playlist() {
	}

	/** A playlist from the data that the loader has read. */
	public Playlist(PlaylistLoader loader, Context context) {
		Playlist loaded = loader.playlist;
		playlistId = loaded.playlistId;
		path = loaded.path;
		folder = loaded.folder;
		source = loaded.source;
		title = loaded.title;
		ownerId = loaded.ownerId;
		name = loaded.name;
		tag = loaded.tag;
		version = loaded.version;
		mode = loaded.mode;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		items = loaded.items;
		shuffledItems = loaded.shuffledItems;
		timestamp = loaded.timestamp;
		playerState = loaded.playerState;
		currentIndex = loaded.currentIndex;
	}

	/** True when a track of the bundled arrays is not a bundled asset (a remote file or a stream). */
	public static boolean isExpandable(Context context) {
		String[] files = context.getResources().getStringArray(R.array.Audio488399_track_files);
		String[] types = context.getResources().getStringArray(R.array.Audio488399_track_types);
		for (int i = 0; i < files.length && i < types.length; i++) {
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = files[i];
			builder.type = AudioItem.Type.valueOf(types[i]);
			if (!builder.build().isAsset()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the playlist that the manager holds: a current index out of range is reset and a
	 * shuffle order of another size is shuffled again. Returns whether it was consistent.
	 */
	public static boolean checkConsistency() {
		Playlist playlist = Audio488399_PlaylistManager.getLoadedPlaylist();
		boolean consistent = true;
		if (playlist != null) {
			if (playlist.currentIndex != -1 && !playlist.isValidIndex(playlist.currentIndex)) {
				playlist.currentIndex = playlist.size() > 0 ? 0 : -1;
				consistent = false;
			}
			if (playlist.shuffledItems != null && playlist.shuffledItems.size() != playlist.size()) {
				playlist.shuffle();
				consistent = false;
			}
		}
		return consistent;
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Sets the current index; an index out of range is ignored. */
	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** True for the same playlist, whatever its items: the ids match. */
	public boolean isSameAs(Playlist other) {
		return other != null && (other == this || (playlistId != null && playlistId.equals(other.playlistId)));
	}

	/** A new random order of the items. */
	public void shuffle() {
		if (items == null) {
			shuffledItems = null;
			return;
		}
		shuffledItems = new ArrayList<AudioItem>(items);
		Collections.shuffle(shuffledItems);
	}

	/** The play order: the shuffled items in shuffle mode, the items otherwise. */
	private ArrayList<AudioItem> getOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffledItems == null || shuffledItems.size() != size()) {
				shuffle();
			}
			return shuffledItems;
		}
		return items;
	}

	/**
	 * Moves to the next track. At the end of a track ONE_TRACK stays on it and OFF stops after the
	 * last one; otherwise the order wraps. Returns false when there is no next track.
	 */
	public boolean next(AdvanceTrigger trigger) {
		if (size() == 0) {
			return false;
		}
		if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		ArrayList<AudioItem> order = getOrder();
		int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : -1;
		if (position + 1 >= order.size()) {
			if (trigger == AdvanceTrigger.TRACK_END && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = -1;
		}
		currentIndex = items.indexOf(order.get(position + 1));
		return true;
	}

	/** Moves to the previous track in play order, wrapping to the last one. */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		ArrayList<AudioItem> order = getOrder();
		int position = isValidIndex(currentIndex) ? order.indexOf(items.get(currentIndex)) : 0;
		position = position <= 0 ? order.size() - 1 : position - 1;
		currentIndex = items.indexOf(order.get(position));
		return true;
	}

	/** Collects the fields of a playlist; setTracks builds its items from the track arrays. */
	public static class Builder {
		public enum BuildState {
			BUILDING,
			QUEUED,
			RUNNING,
			FINISHED,
			CANCELLED
		}

		public volatile BuildState state;
		public String id;
		public String path;
		public String source;
		public String title;
		public String ownerId;
		public String name;
		public String tag;
		public int version;
		public PlaylistMode mode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public ArrayList<AudioItem> items;
		public long timestamp;

		public Builder(Context context) {
			state = BuildState.BUILDING;
		}

		/** A builder for the playlist with the given id, queued until setTracks runs. */
		public Builder(String playlistId, String source) {
			id = playlistId;
			this.source = source;
			state = BuildState.QUEUED;
		}

		/**
		 * Builds the items from four arrays of equal length. A cancel stops it, leaving the state
		 * CANCELLED; otherwise it ends FINISHED with a new timestamp.
		 */
		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == BuildState.CANCELLED) {
				return this;
			}
			state = BuildState.RUNNING;
			items = null;
			if (files != null && titles != null && descriptions != null && types != null && files.length == titles.length
					&& files.length == descriptions.length && files.length == types.length) {
				items = new ArrayList<AudioItem>(files.length);
				for (int i = 0; i < files.length; i++) {
					if (state == BuildState.CANCELLED) {
						return this;
					}
					AudioItem.Builder itemBuilder = new AudioItem.Builder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					itemBuilder.type = AudioItem.Type.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			timestamp = System.currentTimeMillis();
			state = BuildState.FINISHED;
			return this;
		}

		public void cancel() {
			state = BuildState.CANCELLED;
		}

		/** True until the build has finished, so also after a cancel. */
		public boolean isBusy() {
			return state != BuildState.FINISHED;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.playlistId = id;
			playlist.path = path != null ? path : source;
			playlist.source = source != null ? source : path;
			if (playlist.path != null) {
				int slash = playlist.path.lastIndexOf('/');
				playlist.folder = slash > 0 ? playlist.path.substring(0, slash) : "";
			}
			playlist.title = title;
			playlist.ownerId = ownerId;
			playlist.name = name;
			playlist.tag = tag;
			playlist.version = version;
			if (mode != null) {
				playlist.mode = mode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			playlist.items = items != null ? items : new ArrayList<AudioItem>();
			playlist.timestamp = timestamp;
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in an app-private file. dbTimeStamp is the time the file
	 * was written, which the manager compares with its maximum age.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			IDLE,
			READING,
			LOADED,
			WRITING,
			WRITTEN,
			FAILED,
			CANCELLED
		}

		public volatile LoadState loadState = LoadState.IDLE;
		public long dbTimeStamp;
		Playlist playlist;

		public PlaylistLoader() {
		}

		/** A loader that writes the given playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** True while reading or writing, and after a cancel: the work did not end. */
		public boolean isBusy() {
			return loadState == LoadState.READING || loadState == LoadState.WRITING || loadState == LoadState.CANCELLED;
		}

		/** Reads the file; a missing file throws FileNotFoundException, an unreadable one IOException. */
		public void load(Context context, String fileName) throws IOException {
			loadState = LoadState.READING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(fileName);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						if (loadState == LoadState.CANCELLED) {
							return;
						}
						bytes.write(buffer, 0, count);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				loadState = LoadState.FAILED;
				throw e;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				Playlist loaded = new Playlist();
				loaded.playlistId = json.optString("playlistId", null);
				loaded.path = json.optString("path", null);
				loaded.folder = json.optString("folder", null);
				loaded.source = json.optString("source", null);
				loaded.title = json.optString("title", null);
				loaded.ownerId = json.optString("ownerId", null);
				loaded.name = json.optString("name", null);
				loaded.tag = json.optString("tag", null);
				loaded.version = json.optInt("version");
				loaded.mode = PlaylistMode.valueOf(json.getString("mode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
				loaded.timestamp = json.getLong("timestamp");
				loaded.items = new ArrayList<AudioItem>();
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					AudioItem.Builder builder = new AudioItem.Builder();
					builder.uri = item.optString("uri", null);
					builder.title = item.optString("title", null);
					builder.description = item.optString("description", null);
					builder.artist = item.optString("artist", null);
					builder.album = item.optString("album", null);
					builder.year = item.optString("year", null);
					builder.type = AudioItem.Type.valueOf(item.getString("type"));
					loaded.items.add(builder.build());
				}
				JSONArray order = json.optJSONArray("shuffledItems");
				if (order != null) {
					loaded.shuffledItems = new ArrayList<AudioItem>();
					for (int i = 0; i < order.length(); i++) {
						loaded.shuffledItems.add(loaded.items.get(order.getInt(i)));
					}
				}
				loaded.currentIndex = json.getInt("currentIndex");
				dbTimeStamp = json.getLong("dbTimeStamp");
				playlist = loaded;
				loadState = LoadState.LOADED;
			} catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
				loadState = LoadState.FAILED;
				throw new IOException("Unreadable playlist " + fileName, e);
			}
		}

		/** Writes the playlist with the current time as its dbTimeStamp. */
		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				json.put("playlistId", playlist.playlistId);
				json.put("path", playlist.path);
				json.put("folder", playlist.folder);
				json.put("source", playlist.source);
				json.put("title", playlist.title);
				json.put("ownerId", playlist.ownerId);
				json.put("name", playlist.name);
				json.put("tag", playlist.tag);
				json.put("version", playlist.version);
				json.put("mode", playlist.mode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("playerState", playlist.playerState.name());
				json.put("timestamp", playlist.timestamp);
				json.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("artist", item.artist);
					entry.put("album", item.album);
					entry.put("year", item.year);
					entry.put("type", item.type.name());
					items.put(entry);
				}
				json.put("items", items);
				if (playlist.shuffledItems != null) {
					JSONArray order = new JSONArray();
					for (AudioItem item : playlist.shuffledItems) {
						order.put(playlist.items.indexOf(item));
					}
					json.put("shuffledItems", order);
				}
				dbTimeStamp = System.currentTimeMillis();
				json.put("dbTimeStamp", dbTimeStamp);
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
