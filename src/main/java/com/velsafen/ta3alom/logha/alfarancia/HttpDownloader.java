package com.velsafen.ta3alom.logha.alfarancia;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

// SKELETON: signatures fixed; behaviour to be completed.
public final class HttpDownloader {
	public interface ProgressListener {
		int getUpdateThreshold();
		void setTotalBytes(long totalBytes);
		/** Returns true when the download is to stop. */
		boolean onProgress(long byteCount);
	}

	private HttpDownloader() {
	}

	public static void download(String fromUrl, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		throw new IOException("not written yet");
	}
}
