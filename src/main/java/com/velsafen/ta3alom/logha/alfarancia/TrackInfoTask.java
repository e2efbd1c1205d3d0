package com.velsafen.ta3alom.logha.alfarancia;

import android.os.AsyncTask;

// SKELETON: to be completed.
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
}
