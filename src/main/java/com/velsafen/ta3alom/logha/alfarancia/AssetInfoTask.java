/*
 * Reads a bundled track's tags by pointing a MediaMetadataRetriever at the asset's byte range,
 * passing it to the inherited readTags, and closing both retriever and descriptor afterwards.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track from its asset file descriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset's file can hold other assets too, so the offset and length mark this
			// track's bytes.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			// Unreadable data gives an empty result instead of failing the task.
			return TrackInfo.empty();
		} finally {
			try {
				retriever.release();
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
