package com.velsafen.ta3alom.logha.alfarancia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets the info of one track in the background and hands it to the listener. A cancelled task
 * hands nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
	protected final TrackInfoListener listener;

	protected TrackInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (listener != null) {
			listener.onTrackInfoAvailable(trackInfo);
		}
	}

	/**
	 * The title ("artist - title" when both are tagged) and bitrate from the tags of the retriever's
	 * track, or TrackInfo.empty() when it has neither title nor artist. Throws
	 * NumberFormatException for a bitrate that is not a number.
	 */
	protected static TrackInfo readTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		boolean hasTitle = title != null && title.trim().length() > 0;
		boolean hasArtist = artist != null && artist.trim().length() > 0;
		if (!hasTitle && !hasArtist) {
			return TrackInfo.empty();
		}
		TrackInfo info = new TrackInfo();
		info.title = hasArtist && hasTitle ? artist.trim() + " - " + title.trim() : hasTitle ? title.trim() : artist.trim();
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bitrate != null) {
			info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
		}
		return info;
	}
}
