/*
 * Runs one download at a time on the service's worker thread: each request streams FROM_URI into a
 * ".part" file beside TO_PATH and renames it into place only once complete, sending local
 * broadcasts as it goes. Cancels are caught in onStartCommand on the main thread and stored in the
 * shared cancelTimes map. The worker checks that map before it starts and between chunks, so a
 * cancel takes effect during a running download instead of waiting in the queue behind it.
 */
package com.cyrevik.shuraim;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to a temporary file, then moves it to TO_PATH. Reports DOWNLOADING, PROGRESS
 * (byte counts), DOWNLOADED, CANCELLED or ERROR, each carrying the request's extras back. CANCEL
 * stops a download of that uri started before the cancel.
 */
public class FileDownloader extends IntentService {

	private static final String ACTION_CANCEL = "com.cyrevik.shuraim.FileDownloader.action.CANCEL";

	// The time of the last cancel of each uri
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
			if (uri != null) {
				// A cancel without TIMESTAMP uses the current time, so it stops every request for
				// this uri made up to now.
				cancelTimes.put(uri, intent.getLongExtra("com.cyrevik.shuraim.extra.TIMESTAMP", System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		// A request is cancelled when a cancel of its uri is stamped at or after its own
		// TIMESTAMP. With a cancel at 5000, a request stamped 4000 stops and one stamped 6000
		// runs. A request without TIMESTAMP counts as 0, so any stored cancel of its uri stops it.
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI"));
		return cancelTime != null && cancelTime >= request.getLongExtra("com.cyrevik.shuraim.extra.TIMESTAMP", 0L);
	}

	private void report(Intent request, String result, Intent reply) {
		reply.setAction("com.cyrevik.shuraim.FileDownloader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String uri = intent.getStringExtra("com.cyrevik.shuraim.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.cyrevik.shuraim.extra.TO_PATH"));
		// Writing to the ".part" file keeps a half-finished download from ever sitting at TO_PATH.
		File temp = new File(target.getPath() + ".part");
		if (isCancelled(intent)) {
			report(intent, "CANCELLED", new Intent());
			return;
		}
		// An existing file counts as done without touching the network unless OVERWRITE is set.
		if (target.exists() && !intent.getBooleanExtra("com.cyrevik.shuraim.extra.OVERWRITE", false)) {
			report(intent, "DOWNLOADED", new Intent());
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.cyrevik.shuraim.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(getString(R.string.download_failed_http, code));
			}
			// Keeps only the media type: "audio/mpeg; charset=x" gives "audio/mpeg", and a missing
			// header gives "".
			String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cyrevik.shuraim.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				throw new IOException(getString(R.string.download_unacceptable_type, mimeType));
			}
			report(intent, "DOWNLOADING", new Intent());
			// This is -1 when the server sends no length, so receivers must allow a TOTAL_BYTES of
			// -1.
			long total = connection.getContentLengthLong();
			long done = 0;
			temp.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) > 0) {
					// Checked before each chunk is written. The stream is closed before the
					// partial file is deleted, and the finally block still disconnects.
					if (isCancelled(intent)) {
						out.close();
						temp.delete();
						report(intent, "CANCELLED", new Intent());
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					report(intent, "PROGRESS", new Intent().putExtra("com.cyrevik.shuraim.extra.TOTAL_BYTES", total)
							.putExtra("com.cyrevik.shuraim.extra.PROGRESS_BYTES", done));
				}
			}
			// Reads as (exists and delete fails) or rename fails. An old target is removed first
			// because a rename onto an existing file can fail.
			if (target.exists() && !target.delete() || !temp.renameTo(target)) {
				throw new IOException(getString(R.string.unable_to_save_file, target.getPath()));
			}
			report(intent, "DOWNLOADED", new Intent());
		} catch (IOException | RuntimeException e) {
			// Any failure, including the HTTP code or type errors thrown above, removes the
			// partial file; a null message is sent as "null".
			temp.delete();
			report(intent, "ERROR", new Intent().putExtra("com.cyrevik.shuraim.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
