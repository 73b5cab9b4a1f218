/*
 * Tests how the launcher screen gets its playlist from the playlist manager: expanding the
 * built-in tracks on first start, reading the saved file later, refreshing, keeping state across
 * recreation, and the status broadcasts the manager sends. host.record registers a local receiver
 * before the action under test, so broadcasts can be checked in the order they arrive. Each new
 * Host clears the in-memory current playlist, so every test starts without one.
 */
package com.cyrevik.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

	/**
	 * Manager actions and broadcasts share this prefix; the extras use a different one, without
	 * the Audio23451 segment.
	 */
	private static final String PREFIX = "com.cyrevik.shuraim.Audio23451.PlaylistManager.";

	private Host host;

	@Before
	public void setUp() {
		host = new Host();
	}

	private Audio23451 start() {
		return host.start(new Intent(host.app, Audio23451.class)).get();
	}

	private static String title(Audio23451 activity, int row) {
		// Reads through the adapter's playlist rather than the row views, so no layout pass is
		// needed.
		return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.getItem(row).title;
	}

	@Test
	public void firstStartExpandsTheTrackArraysAndSavesThem() {
		// Registered before start, because these broadcasts fire during the pump inside start.
		List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
				PREFIX + "broadcast.PLAYLIST_SAVED");
		Audio23451 activity = start();

		assertEquals("Audio", activity.getTitle().toString());
		// With no saved file yet, the first broadcast reports NOT_FOUND, and the expand and save
		// broadcasts follow it in that order.
		assertEquals(PlaylistStatus.NOT_FOUND.name(), broadcasts.get(0).getStringExtra("com.cyrevik.shuraim.PlaylistManager.extra.STATUS"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(1).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(2).getAction());
		assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
		assertEquals("Live Radio", title(activity, 3));
		assertTrue(host.app.getFileStreamPath("Audio23451_playlist.json").exists());
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void laterStartReadsTheSavedFile() throws Exception {
		start();
		File file = host.app.getFileStreamPath("Audio23451_playlist.json");
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Edits the saved file in place; clearing the current playlist on the next line forces the
		// second start to read the file instead of memory.
		Files.write(file.toPath(), json.replace("\"Opening\"", "\"Opening (saved)\"").getBytes(StandardCharsets.UTF_8));
		Audio23451_PlaylistManager.setCurrentPlaylist(null);

		Audio23451 activity = start();

		assertEquals("Opening (saved)", title(activity, 0));
		assertEquals(PlaylistStatus.SAVED, Audio23451_PlaylistManager.getStatus(activity));
	}

	@Test
	public void refreshExpandsAgainWithProgressOnTheItem() {
		Audio23451 activity = start();
		List<Intent> expanded = host.record(PREFIX + "broadcast.PLAYLIST_EXPANDED");
		Toolbar toolbar = activity.findViewById(R.id.toolbar);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Checked before the pump: while the refresh runs, the menu item shows a ProgressBar, and
		// the pump finishes the work and removes it.
		assertTrue(toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
		host.pump();

		assertEquals(1, expanded.size());
		assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
		assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		Audio23451 activity = start();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreateKeepsTheListFromMemoryAndTheStatusText() {
		ActivityController<Audio23451> controller = host.start(new Intent(host.app, Audio23451.class));
		// Row 1 becomes the current track, and a hand-built context item for row 0 opens the info
		// dialog, which the recreated screen must show again.
		controller.get().onTrackClick(1);
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		controller.get().onContextItemSelected(info);
		host.pump();
		// Recording starts only after the first load, so any load broadcast during recreation
		// would mean the list was read again; an empty list shows it came from memory.
		List<Intent> loads = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");

		Audio23451 activity = controller.recreate().get();
		host.pump();

		assertTrue(loads.isEmpty());
		assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
		assertEquals("Interlude", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertTrue(activity.showingTrackInfo);
		assertEquals("Opening", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	private Intent managerIntent(String action) {
		return new Intent(PREFIX + "action." + action, null, host.app, Audio23451_PlaylistManager.class)
				.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", "Audio23451_playlist.json");
	}

	private String status(Intent broadcast) {
		return broadcast.getStringExtra("com.cyrevik.shuraim.PlaylistManager.extra.STATUS");
	}

	@Test
	public void managerReportsStaleFilesMissingPlaylistsAndCancels() throws Exception {
		List<Intent> broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.ERROR",
				PREFIX + "broadcast.PLAYLIST_LOADED");
		host.savePlaylist(new String[]{"track1.wav"}, new String[]{"file"});
		// The file is then more than 10 ms old, so the first LOAD, whose maximum age is 10 ms,
		// reports STALE.
		Thread.sleep(20);

		// deliver runs each command and its IntentService work before returning, so the four
		// commands take effect in the order written.
		host.deliver(managerIntent("LOAD").putExtra("com.cyrevik.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
		host.deliver(managerIntent("SAVE"));
		host.deliver(managerIntent("CANCEL"));
		host.deliver(managerIntent("LOAD"));
		host.pump();

		assertEquals(PlaylistStatus.STALE.name(), status(broadcasts.get(0)));
		assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING.name(), status(broadcasts.get(1)));
		assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), status(broadcasts.get(2)));
		// Exactly three broadcasts arrive: the third carries CANCELLED_LOADING, and the final LOAD
		// produces no PLAYLIST_LOADED.
		assertEquals(3, broadcasts.size());
	}
}
