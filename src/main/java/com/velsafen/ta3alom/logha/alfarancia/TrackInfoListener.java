package com.velsafen.ta3alom.logha.alfarancia;

/** Receives the result of a TrackInfoTask. */
public interface TrackInfoListener {
	void onTrackInfoAvailable(TrackInfo trackInfo);
}
