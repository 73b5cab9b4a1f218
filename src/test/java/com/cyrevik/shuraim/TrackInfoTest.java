/*
 * Checks the track-info dialog that Audio23451 opens from a row's context-menu item. For a bundled
 * track, the dialog shows tags served by Robolectric's MediaMetadataRetriever shadow, plus a
 * description. For a live stream, a progress dialog stays up while a stats page from a local
 * server is read, and listener and bitrate lines then appear. The tests also cover cancelling that
 * progress dialog, and falling back to the title alone when the server cannot be reached or the
 * page is not a stats line. Each test gets a fresh Host and starts the activity through it.
 */
package com.cyrevik.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private Host host;
	private Audio23451 activity;

	@Before
	public void setUp() {
		host = new Host();
	}

	private void startWithLiveStream(String url) throws Exception {
		host.savePlaylist(new String[]{url}, new String[]{"live"});
		activity = host.start(new Intent(host.app, Audio23451.class)).get();
	}

	/**
	 * The item id is the row position and the group id is 6, which is the group these tests use to
	 * ask for track info.
	 */
	private void askTrackInfo(int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	private String shown(int id) {
		// Returns the text, or "(hidden)" when the view is not VISIBLE, so an assertion can tell
		// an empty field from a hidden one.
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
	}

	private static String stats(String page) throws Exception {
		// The stream URL is whatever Host.serve returns for the page served at /7.html, with /live
		// appended.
		return Host.serve("/7.html", "text/html", page.getBytes(StandardCharsets.UTF_8)) + "/live";
	}

	@Test
	public void bundledTrackShowsItsTags() {
		// Every file descriptor maps to the key "bundled", so the metadata added below is what the
		// retriever reports when the app opens its bundled track by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
		DataSource source = DataSource.toDataSource("bundled");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		activity = host.start(new Intent(host.app, Audio23451.class)).get();

		askTrackInfo(0);
		host.pump();

		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// The title field holds the row's title, a blank line, then the tagged title.
		assertEquals("Opening\n\nSunrise", shown(R.id.title_text));
		assertEquals("The Band", shown(R.id.artist_text));
		assertEquals("Mornings", shown(R.id.album_text));
		assertEquals("2019", shown(R.id.year_text));
		assertEquals("(hidden)", shown(R.id.shoutcast_text));
		assertEquals("A short bundled tone.", shown(R.id.description_text));
	}

	@Test
	public void liveStreamShowsTheServerStats() throws Exception {
		// Traced from the assertion: 12 is the listener count, 1 shows as Online, 40 is the peak,
		// 100 the maximum, 9 the unique listeners and 128 the bitrate. The rest, "Song, Name", is
		// the title with its comma kept, and the HTML tags around the line are dropped.
		startWithLiveStream(stats("<html><body>12,1,40,100,9,128,Song, Name</body></html>"));

		askTrackInfo(0);
		// The progress dialog is already showing before the pump; the info dialog replaces it only
		// after the lookup finishes.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.pump();

		assertEquals("Track 1\n\nSong, Name", shown(R.id.title_text));
		assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
				shown(R.id.shoutcast_text));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		startWithLiveStream(stats("3,1,4,10,3,96,Song"));
		List<Runnable> running = new ArrayList<>();
		// Background work is held in the list instead of running, so the cancel below happens
		// before the lookup does.
		ShadowPausedAsyncTask.overrideExecutor(running::add);

		askTrackInfo(0);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		host.pump();
		// The held lookup runs only after the cancel, and the second pump delivers its result to
		// the activity.
		running.forEach(Runnable::run);
		host.pump();

		// No newer dialog was opened, and the activity no longer counts itself as showing track
		// info.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void unreachableServerOrAnotherPageGiveTheTitleOnly() throws Exception {
		// Nothing listens on port 1 of the loopback address, so the connection fails.
		startWithLiveStream("http://127.0.0.1:1/live");
		askTrackInfo(0);
		host.pump();
		assertEquals("Track 1", shown(R.id.title_text));
		assertEquals("(hidden)", shown(R.id.shoutcast_text));

		// A second start in the same test opens a new activity with its own playlist; shown()
		// reads whichever dialog is latest.
		startWithLiveStream(stats("<html><body>Not a stats page</body></html>"));
		askTrackInfo(0);
		host.pump();
		assertEquals("Track 1", shown(R.id.title_text));
		assertEquals("(hidden)", shown(R.id.shoutcast_text));
	}
}
