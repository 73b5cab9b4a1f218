package com.cyrevik.shuraim;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a record per remote track url, and the folder its files are downloaded to. A
 * cache file holds it as a JSON object keyed by url.
 */
public class AudioCacheMap {

	/**
	 * A shared, mutable instance with no delete listener. Anything stored in it is seen by every
	 * user of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public interface DeleteListener {
		void onDeleted(String fileUrl, String filePath, boolean success);
	}

	// The cache folder, set by the audio cache service when it starts
	static volatile String directory = "";

	public DeleteListener deleteListener;
	public CacheEventListener.StatusListener statusListener;
	/**
	 * Concurrent, because services on worker threads and the player use the same cache. It rejects
	 * null keys, hence the null checks before lookups.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean isCached(String url) {
		return url != null && items.containsKey(url);
	}

	/**
	 * Whether this cache knows the url.
	 */
	public boolean isAvailable(String url) {
		return isCached(url);
	}

	public CacheItem getItem(String url) {
		CacheItem item = url != null ? items.get(url) : null;
		// An unknown url gives an empty item, never null.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String url) {
		return getItem(url).status;
	}

	private CacheItem itemFor(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			// The record is created on first use, and its file name is fixed from then on.
			item = new CacheItem(fileNameFor(url));
			items.put(url, item);
		}
		return item;
	}

	/**
	 * The file name of a url's download: a hash of the url and its last path segment, e.g.
	 * "1a2b3c_track.mp3".
	 */
	private static String fileNameFor(String url) {
		String last = url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
		last = last.substring(last.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(url.hashCode()) + "_" + last;
	}

	/**
	 * Records the status, telling the status listener when it changes.
	 */
	public void setStatus(String url, CacheItem.Status status) {
		// Null or empty urls are ignored, so no record is ever made for them.
		if (url == null || url.length() == 0) {
			return;
		}
		CacheItem item = itemFor(url);
		// The listener hears only real changes, so setting the same status twice reports once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(url, status);
			}
		}
	}

	public void setDownloaded(String url, boolean downloaded) {
		if (url != null && url.length() > 0) {
			itemFor(url).downloaded = downloaded;
		}
	}

	public void setProgress(String url, int progress) {
		if (url != null && url.length() > 0) {
			itemFor(url).progress = progress;
		}
	}

	public String getDirectory() {
		return directory;
	}

	public String getPath(String url) {
		CacheItem item = items.get(url);
		// A url with no record gets the path a new record would get, since that name comes from
		// the url alone.
		return new File(directory, item != null ? item.fileName : fileNameFor(url)).getPath();
	}

	public String getTempPath(String url) {
		return getPath(url) + ".part";
	}

	public void setTempPath(String url, String tempPath) {
		itemFor(url).tempPath = tempPath;
	}

	/**
	 * Takes the records of the other cache that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			// On a shared url this cache's record is kept. Records taken from the other cache are
			// the same objects, not copies.
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	public void write(File file) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				// Only fileName, downloaded, status and progress are written. tempPath does not
				// survive a write and read.
				json.put(entry.getKey(), new JSONObject().put("fileName", item.fileName).put("downloaded", item.downloaded)
						.put("status", item.status.name()).put("progress", item.progress));
			}
			try (OutputStream out = new FileOutputStream(file)) {
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reads a cache file; a missing file throws FileNotFoundException.
	 */
	public static AudioCacheMap read(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		try (InputStream in = new FileInputStream(file)) {
			int offset = 0;
			int count;
			// read may return fewer bytes than asked, so it loops until the buffer is full or the
			// stream ends.
			while (offset < bytes.length && (count = in.read(bytes, offset, bytes.length - offset)) > 0) {
				offset += count;
			}
		}
		try {
			AudioCacheMap map = new AudioCacheMap(null);
			JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String url = keys.next();
				JSONObject entry = json.getJSONObject(url);
				CacheItem item = new CacheItem(entry.getString("fileName"));
				item.downloaded = entry.getBoolean("downloaded");
				// An unknown status name throws IllegalArgumentException, which is reported as an
				// IOException like bad JSON. A missing progress reads as 0.
				item.status = CacheItem.Status.valueOf(entry.getString("status"));
				item.progress = entry.optInt("progress");
				map.items.put(url, item);
			}
			return map;
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad cache file " + file, e);
		}
	}
}
