package com.velsafen.ta3alom.logha.alfarancia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names a file in the playlist's asset folder;
 * http and https uris are remote files or live streams, other absolute paths are local files.
 */
public class AudioItem implements Parcelable {
	/** The kind of track, named as in the Audio488399_track_types array. */
	public enum Type {
		AUDIO_FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(new Builder());

	public final String uri;
	public final String title;
	public final String description;
	public final String artist;
	public final String album;
	public final String year;
	public final Type type;

	private AudioItem(Builder builder) {
		uri = builder.uri;
		title = builder.title;
		description = builder.description;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		type = builder.type != null ? builder.type : Type.AUDIO_FILE;
	}

	/** The shared item with no content. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True for a remote uri (http or https). */
	public boolean hasLink() {
		return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/** True for a bundled file: a uri with neither a scheme nor an absolute path. */
	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !type.isLiveStream() && !uri.contains("://") && !uri.startsWith("/");
	}

	/** True for a remote file that can be downloaded into the cache. */
	public boolean isCacheable() {
		return hasLink() && !type.isLiveStream();
	}

	/** Trims the uri and drops a trailing slash, so that equal tracks compare equal. */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String result = uri.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** True when both items are there and name the same uri. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Builder builder = new Builder();
			builder.uri = in.readString();
			builder.title = in.readString();
			builder.description = in.readString();
			builder.artist = in.readString();
			builder.album = in.readString();
			builder.year = in.readString();
			builder.type = Type.valueOf(in.readString());
			return builder.build();
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/** Collects the fields of an item. */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public String artist;
		public String album;
		public String year;
		public Type type;

		public AudioItem build() {
			return new AudioItem(this);
		}
	}
}
