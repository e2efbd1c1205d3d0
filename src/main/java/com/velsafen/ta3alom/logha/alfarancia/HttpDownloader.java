package com.velsafen.ta3alom.logha.alfarancia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL over HTTP into a file, reporting the progress to a listener. */
public final class HttpDownloader {
	/** Follows a download and can stop it. */
	public interface ProgressListener {
		/** The number of bytes between two progress reports. */
		int getUpdateThreshold();
		/** The size of the download, when the server gives it. */
		void setTotalBytes(long totalBytes);
		/** Returns true when the download is to stop. */
		boolean onProgress(long byteCount);
	}

	private static final int TIMEOUT_MILLIS = 30000;

	private HttpDownloader() {
	}

	/**
	 * Downloads fromUrl into toFile, sending acceptHeader as the Accept header. An HTTP error or a
	 * reply of one of the unacceptable MIME types throws IOException. The progress is reported
	 * every threshold of bytes and at the end. A download that fails or is stopped leaves no file.
	 */
	public static void download(String fromUrl, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (acceptHeader != null && acceptHeader.length() > 0) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int responseCode = connection.getResponseCode();
			if (responseCode < 200 || responseCode >= 300) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUrl);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim();
				for (String unacceptable : unacceptableMimeTypes) {
					if (mimeType.equalsIgnoreCase(unacceptable)) {
						throw new IOException("Unacceptable content type " + mimeType + ": " + fromUrl);
					}
				}
			}
			int contentLength = connection.getContentLength();
			if (contentLength >= 0) {
				listener.setTotalBytes(contentLength);
			}

			boolean complete = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(toFile);
				try {
					byte[] buffer = new byte[8192];
					long byteCount = 0;
					long reportedCount = 0;
					boolean stop = false;
					int count;
					while (!stop && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						byteCount += count;
						if (byteCount - reportedCount >= listener.getUpdateThreshold()) {
							reportedCount = byteCount;
							stop = listener.onProgress(byteCount);
						}
					}
					if (!stop) {
						stop = listener.onProgress(byteCount);
					}
					complete = !stop;
				} finally {
					out.close();
				}
			} finally {
				in.close();
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
