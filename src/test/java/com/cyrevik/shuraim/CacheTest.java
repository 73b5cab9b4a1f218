/*
 * Drives the app end to end under Robolectric. Each test serves a 40000-byte file through Host,
 * saves a one-track playlist pointing at it and starts the Audio23451 activity. It then picks
 * context-menu groups and pumps queued work before checking files on disk and the cache service's
 * item state. As the assertions after each pick show, group 12 downloads, 11 plays and downloads,
 * 13 cancels, 18 resets progress and 19 deletes.
 */
package com.cyrevik.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * All zero bytes; only the length is checked.
	 */
	private static final byte[] SONG = new byte[40000];

	private Host host;
	private ActivityController<Audio23451> controller;
	private AudioCacheService cache;
	private String url;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		cache = host.service(AudioCacheService.class);
		// Marks external storage as mounted so the cache can write to the external files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void start(String path, String contentType) throws Exception {
		url = Host.serve(path, contentType, SONG) + path;
		host.savePlaylist(new String[]{url}, new String[]{"file"});
		controller = host.start(new Intent(host.app, Audio23451.class));
	}

	private void select(int group) {
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(group);
		// The menu item carries only a group id, so the activity's handler chooses its action by
		// group alone.
		controller.get().onContextItemSelected(item);
	}

	private void download() {
		select(12);
		// Lets the queued download and its replies run before the caller asserts.
		host.pump();
	}

	@Test
	public void downloadFillsTheCacheFolderAndTheSavedCache() throws Exception {
		start("/song.mp3", "audio/mpeg");
		download();

		File file = new File(cache.getPath(url));
		assertEquals(SONG.length, file.length());
		assertTrue(file.getPath().startsWith(host.app.getExternalFilesDir(null).getPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
		// Foreground is released after the download, and again after a second download of a file
		// already present.
		assertTrue(shadowOf(cache).isForegroundStopped());
		download();
		assertTrue(shadowOf(cache).isForegroundStopped());

		// With the held cache for audio_cache.dat set to null, LOAD_CACHE must read the downloaded
		// state back from the saved file.
		AudioCacheService.putCache("audio_cache.dat", null);
		host.deliver(new Intent("com.cyrevik.shuraim.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
		host.pump();
		assertTrue(cache.getItem(url).downloaded);

		Host.row(controller.get(), 0).performClick();
		host.pump();
		AudioService player = host.service(AudioService.class);
		assertTrue(player.isPlaying());
		// Tapping the row must play the downloaded copy, not the stream.
		assertFalse(player.isStreaming());
	}

	@Test
	public void playAndDownloadPlaysTheCopyOnceDownloaded() throws Exception {
		start("/song.mp3", "audio/mpeg");
		select(11);
		host.pump();

		AudioService player = host.service(AudioService.class);
		assertTrue(new File(cache.getPath(url)).exists());
		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
	}

	@Test
	public void aChangeWhileASaveIsInFlightIsSavedAgain() throws Exception {
		start("/song.mp3", "audio/mpeg");
		host.deliver(new Intent("com.cyrevik.shuraim.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
		// The saver writes the file now; its reply waits on the main thread
		host.deliver(shadowOf(host.app).getNextStartedService());
		Thread.sleep(5);
		// The change lands while the first save's reply is still waiting, so that save cannot have
		// included it.
		cache.cache.setStatus(url, CacheItem.Status.QUEUED);
		host.pump();

		// With ONLY_IF_CHANGED set, this save must still see the change and write it, as the file
		// read below shows.
		host.deliver(new Intent("com.cyrevik.shuraim.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
				.putExtra("com.cyrevik.shuraim.extra.ONLY_IF_CHANGED", true));
		host.pump();
		assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat")).getStatus(url));
	}

	@Test
	public void cancelStopsAQueuedDownload() throws Exception {
		start("/song.mp3", "audio/mpeg");
		// Without a pump the download stays queued, so the cancel below reaches it before it
		// starts.
		select(12);
		assertEquals(CacheItem.Status.QUEUED, cache.getItem(url).status);
		select(13);
		host.pump();

		assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
		assertFalse(new File(cache.getPath(url)).exists());
	}

	@Test
	public void resetRewindsTheCurrentTrackAndItsProgress() throws Exception {
		start("/song.mp3", "audio/mpeg");
		Host.row(controller.get(), 0).performClick();
		host.pump();
		AudioService player = host.service(AudioService.class);
		player.seekTo(60000);
		cache.setProgress(url, 60000);
		select(18);

		assertEquals(0, cache.getItem(url).progress);
		// Under one second rather than exactly 0, which leaves room for playback that continued
		// after the rewind.
		assertTrue(player.getCurrentPosition() < 1000);
	}

	@Test
	public void deleteRemovesTheDownloadedFile() throws Exception {
		start("/song.mp3", "audio/mpeg");
		download();
		select(19);
		host.pump();

		assertFalse(new File(cache.getPath(url)).exists());
		assertFalse(cache.getItem(url).downloaded);
		// Deleting returns the item to READY, not to an error or cancelled state.
		assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
	}

	@Test
	public void syncTaskMarksAFileGoneFromDiskAsNotDownloaded() throws Exception {
		start("/song.mp3", "audio/mpeg");
		download();
		// The file is removed without telling the cache, so only the restart's sync can notice.
		assertTrue(new File(cache.getPath(url)).delete());

		// Stopping and restarting the activity starts the sync, and the pump lets it finish.
		controller.stop().restart().start();
		host.pump();

		assertFalse(cache.getItem(url).downloaded);
	}

	@Test
	public void aWebPageIsRefusedAndAMissingMergeFileIsRemembered() throws Exception {
		start("/page", "text/html");
		download();

		// A text/html answer ends as ERROR with no file left, and the missing Audio23451_cache.dat
		// is recorded as not found.
		assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
		assertFalse(new File(cache.getPath(url)).exists());
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio23451_cache.dat"));
	}
}
