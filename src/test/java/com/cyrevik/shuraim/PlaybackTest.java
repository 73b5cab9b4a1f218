/*
 * Drives the launcher screen and the audio service together under Robolectric, through a Host that
 * builds one AudioService and hands its binder to the screen. Each step clicks a view, menu item
 * or list row and then calls host.pump, so the intents that Robolectric only queues reach the
 * service and the screen's updates run before anything is asserted. Timed behaviour such as
 * blinking, playback position and the end of a track is moved forward with the main looper's
 * idleFor, and every media source reports a 180000 ms track. Assertions read the service's getters
 * as well as the screen's text views and row labels.
 */
package com.cyrevik.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * A new Host for each test, so services, bindings and the in-memory playlist do not carry over
	 * from the previous test.
	 */
	private Host host;
	private Audio23451 activity;
	private AudioService service;

	@Before
	public void setUp() {
		host = new Host();
		// Host already created this service while registering its binder, so this returns that
		// cached instance: the same object the screen binds to.
		service = host.service(AudioService.class);
	}

	private void start(Intent intent) {
		// Host.start runs the activity through setup and then pumps, so the playlist is loaded
		// before the test touches any row.
		activity = host.start(intent).get();
	}

	private void start() {
		start(new Intent(host.app, Audio23451.class));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Without the pump, the intents sent by the click would stay queued and the service state
		// would not change.
		host.pump();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String rowState(int index) {
		// Host.row lays out the decor view first, so the list has child views; the index is an
		// adapter position, offset by the first visible row.
		return ((TextView) Host.row(activity, index).findViewById(R.id.row_state)).getText().toString();
	}

	private void play(int index) {
		Host.row(activity, index).performClick();
		host.pump();
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		start();
		play(0);

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Opening", text(R.id.track_title));
		// 180000 ms from Host.TRACK_MILLIS is shown as 3 minutes, so "3:00".
		assertEquals("3:00", text(R.id.time_total));
		assertEquals("Playing", rowState(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumes() {
		start();
		play(0);
		// Five seconds of clock time let the media player advance, and the check after resuming
		// relies on that progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		click(R.id.pause);

		assertEquals(AudioService.State.Paused, service.getState());
		assertEquals("Paused", rowState(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// The label is sampled twice, 500 ms apart; the test only requires that its visibility
		// differs between the samples, not which phase comes first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int first = activity.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(first != activity.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.State.Playing, service.getState());
		// Resuming keeps the 5 seconds played before the pause rather than starting from 0.
		assertTrue(service.getCurrentPosition() >= 5000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void stopFromTheMenu() {
		start();
		play(1);
		shadowOf(activity).clickMenuItem(R.id.stop);
		// clickMenuItem goes through the options menu handler; the pump delivers the stop to the
		// service.
		host.pump();

		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void previousAndNextMoveTheSelectionOrThePlayback() {
		// With nothing playing, next and previous only move the highlighted row: two nexts leave
		// row 1 selected, one previous returns to row 0, and the service stays Stopped.
		start();
		click(R.id.next);
		click(R.id.next);
		assertEquals("Selected", rowState(1));
		click(R.id.prev);
		assertEquals("Selected", rowState(0));
		assertEquals(AudioService.State.Stopped, service.getState());

		// While a track plays, next and previous change the playback itself: from row 2, next
		// reaches row 3 ("Live Radio"), and two previous clicks land on row 1 ("Interlude").
		play(2);
		click(R.id.next);
		assertEquals("Live Radio", text(R.id.track_title));
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Interlude", service.getCurrentItem().title);
		assertEquals("Playing", rowState(1));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		start();
		play(0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// AbsSeekBar's default key increment is a twentieth of its maximum, so one right press
		// moves a twentieth of the 3-minute track: 180 s / 20 = 9 s.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		host.pump();

		assertEquals(9, service.getCurrentPosition() / 1000);
		assertEquals("0:09", text(R.id.time_current));
	}

	@Test
	public void shuffleIndicatorAndMenuSetTheStoredMode() {
		start();
		play(0);
		// The shuffle choice is shown as a toast, applied to the service with a shuffle order
		// covering all 4 tracks, and stored in the shared preferences under PLAYLIST_MODE.
		click(R.id.indicator_shuffle);

		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(4, service.getPlaylist().shuffleOrder.size());
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.cyrevik.shuraim.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", activity.getSharedPreferences("com.cyrevik.shuraim.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", ""));
	}

	private void endTrack() {
		// 100 ms beyond the track length, so the player's completion has fired; the pump then
		// delivers whatever the service starts in response.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
		host.pump();
	}

	@Test
	public void repeatCyclesAndTheServiceFollowsItAtTheEndOfATrack() {
		start();
		// Each indicator click moves repeat one step: OFF to ONE_TRACK here, ALL_TRACKS at the
		// second click, and back to OFF at the third.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		play(3);
		endTrack();
		assertEquals(AudioService.State.Playing, service.getState());
		// ONE_TRACK replays the finished track, so the index stays at the last row, 3.
		assertEquals(3, service.getPlaylist().getCurrentIndex());

		click(R.id.indicator_repeat);
		assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.cyrevik.shuraim.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));
		endTrack();
		// ALL_TRACKS wraps from the last row, 3, to row 0 and keeps playing.
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.State.Playing, service.getState());

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		play(3);
		endTrack();
		// With repeat OFF, the end of the last track stops playback.
		assertEquals(AudioService.State.Stopped, service.getState());

		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	private String sharedText() {
		// Takes the next started activity, so each call uses up one share intent.
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		return shared.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareFromTheMenuAndFromATrack() {
		start();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Audio", sharedText());

		play(0);
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Opening", sharedText());

		// A context menu selection built by hand and passed straight to onContextItemSelected; the
		// shared text includes row 2's remote url.
		RoboMenuItem item = new RoboMenuItem(2);
		item.setGroupId(4);
		activity.onContextItemSelected(item);
		assertEquals("Listening to Remote Recording https://media.example.com/audio/track3.mp3", sharedText());
	}

	@Test
	public void autoPlayTrackExtraPlaysThatTrackOnce() {
		ActivityController<Audio23451> controller = host.start(new Intent(host.app, Audio23451.class).putExtra(Audio23451.EXTRA_AUTOPLAY_TRACK_INDEX, 1));

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Interlude", service.getCurrentItem().title);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// After recreation the position is still at least 5000 ms, so the autoplay extra did not
		// restart the track a second time.
		controller.recreate();
		host.pump();
		assertTrue(service.getCurrentPosition() >= 5000);
	}

	@Test
	public void aServiceWaitingForItsPlaylistLoadsItAndPlays() throws Exception {
		// Two file tracks, which savePlaylist titles "Track 1" and "Track 2".
		host.savePlaylist(new String[]{"track1.wav", "track2.wav"}, new String[]{"file", "file"});
		Intent load = Audio23451_PlaylistManager.createLoadIntent(host.app, "Audio23451_playlist.json");
		// Host cleared the current playlist, so the service has to use the supplied load
		// PendingIntent; the pump then runs that load, and the service plays index 1.
		host.deliver(new Intent("com.cyrevik.shuraim.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.cyrevik.shuraim.extra.TRACK_INDEX", 1)
				.putExtra("com.cyrevik.shuraim.extra.PLAYLIST_ID", Audio23451.PLAYLIST_ID)
				.putExtra("com.cyrevik.shuraim.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		host.pump();

		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Track 2", service.getCurrentItem().title);
	}

	@Test
	public void aMediaErrorIsShownAsTheTitle() {
		// Registered before the screen starts, so preparing that url throws; the exception message
		// becomes the title and the service ends up Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.example.com/audio/track3.mp3"), new IOException("Server gone"));
		start();
		play(2);

		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("Server gone", text(R.id.track_title));
	}
}
