package com.cyrevik.shuraim;

/**
 * A metadata lookup of the track-info dialog's other flow; its results go to a Callback.
 */
public interface TrackMetadataLoader {

	interface Callback {
		void onMetadataLoaded(TrackMetadata metadata);

		/**
		 * Called instead of onMetadataLoaded when the lookup fails.
		 */
		void onLoadFailed(String html, int code);
	}
}
