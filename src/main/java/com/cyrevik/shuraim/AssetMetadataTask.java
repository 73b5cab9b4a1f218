/*
 * Points a MediaMetadataRetriever at the asset's byte range inside the package file and passes it
 * to the parent task's readTags. The descriptor is closed on every path.
 */
package com.cyrevik.shuraim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Callback callback) {
		super(callback);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// A source the retriever cannot open gives empty metadata instead of an exception.
			return TrackMetadata.empty();
		} finally {
			try {
				files[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
