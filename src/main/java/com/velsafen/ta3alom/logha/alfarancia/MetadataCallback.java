package com.velsafen.ta3alom.logha.alfarancia;

/** Receives the tags read from a track, or null when there are none. */
public interface MetadataCallback {
	void onMetadata(TrackMetadata trackMetadata);
}
