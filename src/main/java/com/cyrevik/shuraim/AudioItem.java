/*
 * Holds one track's fields and the rules derived from the uri and type. Items are compared by uri,
 * title, description and type. They cross to JSON and Parcels together with the tag fields. path
 * is written by neither, so it starts again as the uri.
 */
package com.cyrevik.shuraim;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a bundled asset (a uri with no scheme, under the playlist folder), a
 * remote audio file or a live stream.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		FILE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * The track type named in a track types array: "live" or "stream" mark a live stream.
		 */
		static TrackType parse(String name) {
			// Anything else, including null, is a plain file.
			return "live".equalsIgnoreCase(name) || "stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String title;
	public String artist = "";
	public String album = "";
	public String year = "";
	public String uri;
	public String description;
	public String path;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
		this.path = uri;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return uri != null && uri.length() > 0 && !uri.contains(":");
	}

	/**
	 * Only remote tracks have a uri worth sharing.
	 */
	public boolean hasShareableUri() {
		return uri != null && !isAsset() && uri.length() > 0;
	}

	/**
	 * Remote files can be downloaded into the audio cache.
	 */
	public boolean isCacheable() {
		// trackType is read only when the uri is shareable, and then it must not be null.
		return hasShareableUri() && !trackType.isLiveStream();
	}

	/**
	 * The uri with its scheme's case and a trailing slash dropped, for comparing two uris.
	 */
	public static String normalizeUri(String uri) {
		String normalized = uri.trim();
		int colon = normalized.indexOf(':');
		if (colon > 0) {
			normalized = normalized.substring(0, colon).toLowerCase() + normalized.substring(colon);
		}
		return normalized.endsWith("/") ? normalized.substring(0, normalized.length() - 1) : normalized;
	}

	public static boolean sameItem(AudioItem a, AudioItem b) {
		// Two nulls match through the identity test; one null never matches.
		return a == b || a != null && a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && trackType == other.trackType;
	}

	@Override
	public int hashCode() {
		// Uses only the uri, which equal items share, so equals and hashCode agree.
		return uri != null ? uri.hashCode() : 0;
	}

	JSONObject toJson() throws JSONException {
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
				.put("trackType", trackType.name()).put("artist", artist).put("album", album).put("year", year);
	}

	static AudioItem fromJson(JSONObject json) {
		AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"), json.optString("description"),
				TrackType.valueOf(json.optString("trackType", TrackType.FILE.name())));
		item.artist = json.optString("artist");
		item.album = json.optString("album");
		item.year = json.optString("year");
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(trackType.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so uri, title, description and type are read
			// in the order writeToParcel wrote them.
			AudioItem item = new AudioItem(source.readString(), source.readString(), source.readString(),
					TrackType.valueOf(source.readString()));
			item.artist = source.readString();
			item.album = source.readString();
			item.year = source.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
