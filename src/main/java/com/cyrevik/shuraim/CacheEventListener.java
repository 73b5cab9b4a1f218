package com.cyrevik.shuraim;

/**
 * Something that follows the audio cache's events.
 */
public interface CacheEventListener {

	interface StatusListener {
		/**
		 * Called with the cache key of the item whose status changed.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
