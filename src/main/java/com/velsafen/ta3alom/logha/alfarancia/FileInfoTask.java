/*
 * Reads a track's tags in the background with MediaMetadataRetriever and passes the retriever to
 * readTags; any runtime failure gives TrackInfo.empty(), and the retriever is released either way.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track given by a file path or a URL. */
public class FileInfoTask extends TrackInfoTask<String> {
	public FileInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.contains("://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
