package com.cyrevik.shuraim;

/**
 * The tags read from an audio file.
 */
public class TrackTags {

	/**
	 * These fields have no defaults, so unlike TrackMetadata's they may be null.
	 */
	public String artist;
	public String album;
	public String genre;
}
