package com.velsafen.ta3alom.logha.alfarancia;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page (7.html at the stream's host and port) of a live stream and
 * parses its line into a TrackInfo; any failure gives TrackInfo.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
	/** Receives the info of a fetch, and the raw page with a status code. */
	public interface DownloadListener {
		void onTrackInfo(TrackInfo info);
		void onResponse(String rawResponse, int status);
	}

	/** SHOUTcast servers answer the status page only to browsers; others get the stream. */
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
	private static final int TIMEOUT_MILLIS = 15000;

	public MetadataFetchTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(uris[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection)page.openConnection();
			connection.setRequestProperty("User-Agent", USER_AGENT);
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return TrackInfo.empty();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, count);
			}
			in.close();
			return parse(body.toString("UTF-8"));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return TrackInfo.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The info of a page whose body is "current,status,peak,max,unique,bitrate,song title" (the
	 * song title may hold commas), or TrackInfo.empty() for any other page.
	 */
	private static TrackInfo parse(String page) {
		String line = page.replaceFirst("(?is)^.*?<body[^>]*>", "").replaceFirst("(?is)</body>.*$", "").trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return TrackInfo.empty();
		}
		try {
			TrackInfo info = new TrackInfo();
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			info.title = Html.fromHtml(fields[6]).toString().trim();
			return info;
		} catch (NumberFormatException e) {
			return TrackInfo.empty();
		}
	}
}
