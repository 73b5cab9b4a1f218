package com.cyrevik.shuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache other than the current one, in memory
 * and in its file, and reports SAVED or ERROR with the url (KEY), the path and the autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioCacheSaver.showForeground(this);
		String fileName = intent.getStringExtra("com.cyrevik.shuraim.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.cyrevik.shuraim.extra.KEY");
		String result = "ERROR";
		if ("com.cyrevik.shuraim.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				AudioCacheMap cache = AudioCacheService.getCache(fileName);
				// A cache not loaded in memory is read from its file. A missing file starts an
				// empty cache, so the first finished download creates the file.
				if (cache == null) {
					try {
						cache = AudioCacheMap.read(getFileStreamPath(fileName));
					} catch (FileNotFoundException e) {
						cache = new AudioCacheMap(null);
					}
				}
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				cache.write(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent("com.cyrevik.shuraim.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All incoming extras are echoed, so the receiver gets back the url, path and autoplay
		// extras it sent.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
