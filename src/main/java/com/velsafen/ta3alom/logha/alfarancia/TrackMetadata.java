package com.velsafen.ta3alom.logha.alfarancia;

/** The tags of a track. */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;
}
