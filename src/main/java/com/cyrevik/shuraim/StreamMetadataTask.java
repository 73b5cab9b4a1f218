/*
 * Points a MediaMetadataRetriever at the URL in the background and reads its tags through
 * readTags, which also releases it. A source the retriever rejects gives TrackMetadata.empty().
 */
package com.cyrevik.shuraim;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class StreamMetadataTask extends MetadataTask<String> {

	public StreamMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		}
	}
}
