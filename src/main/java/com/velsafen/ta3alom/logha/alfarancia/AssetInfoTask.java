package com.velsafen.ta3alom.logha.alfarancia;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be completed.
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		return TrackInfo.empty();
	}
}
