/*
 * Receives the TrackTags that a tag read produced.
 */
package com.cyrevik.shuraim;

public interface TrackTagsCallback {

	void onTagsRead(TrackTags tags);
}
