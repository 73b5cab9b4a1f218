/*
 * Fetches the statistics page in the background and parses it into TrackMetadata. Any error or
 * unexpected shape yields TrackMetadata.empty(), so the callback never receives null.
 */
package com.cyrevik.shuraim;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's statistics page, /7.html: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title". A failed request or a page of
 * another shape gives no statistics.
 */
public class ShoutcastStatsTask extends MetadataTask<String> {

	public ShoutcastStatsTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// The server gives its page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return TrackMetadata.empty();
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				int count;
				// Stops reading once 65536 bytes are held; the last chunk can take the total to
				// just under 65536 + 4096.
				while ((count = in.read(buffer)) > 0 && page.size() < 65536) {
					page.write(buffer, 0, count);
				}
			}
			return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	static TrackMetadata parse(String page) {
		// Strips tags, then splits with a limit of 7 so commas inside the song title stay in the
		// last field: "<body>3,1,10,100,5,128,A, B</body>" gives the title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return TrackMetadata.empty();
		}
		try {
			TrackMetadata metadata = new TrackMetadata(fields[6].trim());
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			return metadata;
		} catch (NumberFormatException e) {
			// A single non-numeric count makes the whole page count as no statistics.
			return TrackMetadata.empty();
		}
	}
}
