package com.velsafen.ta3alom.logha.alfarancia;

// SKELETON: to be completed.
public class FileInfoTask extends TrackInfoTask<String> {
	public FileInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		return TrackInfo.empty();
	}
}
