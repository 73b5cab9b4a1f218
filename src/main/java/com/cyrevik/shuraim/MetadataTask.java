package com.cyrevik.shuraim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's metadata in the background and hands it to the callback on the main thread,
 * unless the task was cancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

	public interface Callback {
		void onComplete(TrackMetadata metadata);
	}

	private final Callback callback;

	protected MetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onComplete(metadata);
	}

	/**
	 * The tags of the source the retriever was given: its title as song title, with artist, album
	 * and year; nothing when it has no title.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		try {
			// A missing or empty title means no usable tags, and the other keys are then not read.
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (title == null || title.length() == 0) {
				return TrackMetadata.empty();
			}
			TrackMetadata metadata = new TrackMetadata(title);
			metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return metadata;
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			try {
				// Runs on every path, so the retriever is always released and cannot be used again
				// after this call.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// Missing tags become "", so artist, album and year are never null.
		return value != null ? value : "";
	}
}
