/*
 * Handles one request at a time on the worker thread. It works out the target folder and media
 * type from RINGTONE_TYPE and the track's uri, then inserts a media store row. It copies the audio
 * into that row from an asset, a cached copy or the network, and sets the row as the default sound
 * of that type. A single broadcast reports the outcome: the reply starts as RINGTONE_SET and its
 * action is switched to ERROR if any step throws.
 */
package com.cyrevik.shuraim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track through the media store into the public Ringtones, Notifications or Alarms folder
 * and makes it the default sound of that type; reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.cyrevik.shuraim.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.cyrevik.shuraim.SetRingtoneService.AUDIO_FOLDER");
		// Without a type, the request is treated as a ringtone.
		int type = intent.getIntExtra("com.cyrevik.shuraim.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent reply = new Intent("com.cyrevik.shuraim.SetRingtoneService.RINGTONE_SET");
		try {
			// Any type other than alarm or notification goes to the Ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String source = item.uri.replaceAll("[?#].*$", "");
			String name = source.substring(source.lastIndexOf('/') + 1);
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// An unknown or non-audio guess falls back to "audio/mpeg".
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store did not take " + name);
			}
			String cachedPath = item.isAsset() ? null : AudioService.getCachedPath(item);
			// Assets are opened relative to AUDIO_FOLDER when one is given. A remote track is read
			// from the cached copy AudioService reports, or else from its URL.
			try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
					: cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.uri).openStream();
				 OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}
			// Reached only after the copy finished without throwing.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			reply.setAction("com.cyrevik.shuraim.SetRingtoneService.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
