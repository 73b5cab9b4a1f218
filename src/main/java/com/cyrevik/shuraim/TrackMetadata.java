package com.cyrevik.shuraim;

/**
 * What a metadata lookup found about a track: the song title and, for a live stream, the server's
 * listener statistics.
 */
public class TrackMetadata {

	/**
	 * Every empty() caller gets this one object, so writing its public fields changes them for all
	 * of them.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	private final String songTitle;
	public String artist = "";
	public String album = "";
	public String year = "";
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public TrackMetadata(String songTitle) {
		// A null title is stored as "", so getSongTitle never returns null.
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared result of a lookup that found nothing.
	 */
	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
