package com.velsafen.ta3alom.logha.alfarancia;

// SKELETON: to be completed.
public class MetadataFetchTask extends TrackInfoTask<String> {
	public interface DownloadListener {
		void onTrackInfo(TrackInfo info);
		void onResponse(String rawResponse, int status);
	}

	public MetadataFetchTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		return TrackInfo.empty();
	}
}
