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
	 * The tags of the source the retriever was given: "Artist - Title" as song title and the bitrate
	 * in kbps; nothing when it has no title.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (title == null || title.length() == 0) {
				return TrackMetadata.empty();
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			TrackMetadata metadata = new TrackMetadata(artist != null && artist.length() > 0 ? artist + " - " + title : title);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
			metadata.status = 1;
			return metadata;
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
