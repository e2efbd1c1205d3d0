package com.velsafen.ta3alom.logha.alfarancia;

// SKELETON: fields fixed; behaviour to be completed.
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	public String title = "";

	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getTitle() {
		return title;
	}
}
