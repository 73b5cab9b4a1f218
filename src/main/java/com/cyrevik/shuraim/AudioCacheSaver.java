/*
 * Looks up the map registered in AudioCacheService under the file name and writes it to the app's
 * private file of that name. It then broadcasts the outcome locally with the file name, so the
 * receiver can tell which cache was saved.
 */
package com.cyrevik.shuraim;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a file name to that file and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService shows the cache notification while it works.
	 */
	static void showForeground(Service service) {
		service.startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
						.setSmallIcon(android.R.drawable.stat_sys_download_done).build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		showForeground(this);
		String fileName = intent.getStringExtra("com.cyrevik.shuraim.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		// ERROR is also the answer when no map is registered under the name, so a missing cache
		// and a failed write look the same to the receiver.
		String result = "ERROR";
		if (cache != null) {
			try {
				// getFileStreamPath resolves the name inside the app's private files folder, the
				// same place the loader reads from.
				cache.write(getFileStreamPath(fileName));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent("com.cyrevik.shuraim.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.cyrevik.shuraim.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
