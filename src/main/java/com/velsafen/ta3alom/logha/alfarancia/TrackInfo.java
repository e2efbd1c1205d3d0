package com.velsafen.ta3alom.logha.alfarancia;

/**
 * What is known about a track beyond its playlist entry: the fields of a SHOUTcast status line
 * ("current listeners, status, peak, max, unique listeners, bitrate, song title"), or the title
 * and bitrate from a file's tags.
 */
public class TrackInfo {
	/** The one instance that stands for "no info"; the screen compares with it by reference. */
	private static final TrackInfo EMPTY = new TrackInfo();

	public int currentListeners;
	/** Nonzero while the stream is online. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	/** In kbps. */
	public int bitrate;
	public String title = "";

	/** The shared instance that stands for "no info". */
	public static TrackInfo empty() {
		return EMPTY;
	}

	/** The song title, or "" when there is none. */
	public String getTitle() {
		return title != null ? title : "";
	}
}
