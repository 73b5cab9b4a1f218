/*
 * Runs on the IntentService worker thread, one intent at a time. The loaded map is registered with
 * AudioCacheService under its own file name, where the saver later finds it. The reply goes out as
 * a local broadcast whose action ends in the result.
 */
package com.cyrevik.shuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the audio cache service's map of caches and reports LOADED,
 * FILE_NOT_FOUND or ERROR, echoing the file name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
		String result;
		try {
			AudioCacheService.putCache(fileName, AudioCacheMap.read(getFileStreamPath(fileName)));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.cyrevik.shuraim.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.cyrevik.shuraim.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only passed through to the receiver, defaulting to false. This
		// service itself neither merges nor deletes.
		reply.putExtra("com.cyrevik.shuraim.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.cyrevik.shuraim.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
