package com.cyrevik.shuraim;

/**
 * The audio cache's record of one remote track: its file in the cache folder, whether that file is
 * downloaded, and its download or playback status.
 */
public class CacheItem {

	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	/**
	 * Every caller of empty() gets this one instance, so its public fields must not be changed.
	 */
	private static final CacheItem EMPTY = new CacheItem("");

	public String fileName;
	public boolean downloaded;
	public Status status = Status.NONE;
	public int progress;
	public String tempPath;

	public CacheItem(String fileName) {
		this.fileName = fileName;
	}

	public static CacheItem empty() {
		return EMPTY;
	}
}
