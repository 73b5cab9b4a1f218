/*
 * Checks Playlist navigation, shuffle order, serialization and TimeFormatter on playlists built
 * directly, without the screen or any service. Robolectric supplies the application context that
 * the serializer test uses to write and read a private file.
 */
package com.cyrevik.shuraim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

	private static Playlist playlist(int size) {
		String[] files = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track" + i + ".wav";
		}
		// File names also serve as the titles and as the third field. Two type strings are given
		// for every size, and the serializer test relies on item 1 reading back as a live stream.
		return new Playlist.Builder("id", "List").addTracks(files, files, files, new String[]{"file", "live"}).build();
	}

	@Test
	public void nextAndPreviousWrapOrStopAtTheEnds() {
		Playlist list = playlist(3);
		// A new list starts before its first track, so the first MANUAL next gives 0, and previous
		// from 0 wraps to the last index, 2.
		assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
		assertEquals(2, list.previous());
		assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));

		list.setCurrentIndex(2);
		// At the end with repeat off, AUTOMATIC returns -1 and leaves the index at 2. ONE_TRACK
		// repeats only on AUTOMATIC; MANUAL still wraps to 0.
		assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(2, list.getCurrentIndex());
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertEquals(2, list.next(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
		list.setCurrentIndex(2);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
	}

	@Test
	public void shuffleVisitsEveryTrackOnceInItsOwnOrder() {
		Playlist list = playlist(20);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.shuffle();
		ArrayList<Integer> visited = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			visited.add(list.next(Playlist.AdvanceMode.AUTOMATIC));
		}
		// Automatic advances follow shuffleOrder exactly. The first-ten check fails only if the
		// shuffle leaves tracks 0 to 9 in their original order.
		assertEquals(list.shuffleOrder, visited);
		assertEquals(20, new HashSet<>(visited).size());
		assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), visited.subList(0, 10));
		assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
	}

	@Test
	public void serializerReadsBackWhatItWrote() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist list = playlist(2);
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(1);
		list.items.get(1).artist = "Artist";
		try (DataOutputStream out = new DataOutputStream(context.openFileOutput("list.json", Context.MODE_PRIVATE))) {
			new Playlist.Serializer(list).write(out);
		}
		Playlist.Serializer serializer = new Playlist.Serializer();
		serializer.load(context, "list.json");
		Playlist read = new Playlist(serializer, context);

		assertEquals(list.items, read.items);
		assertEquals("Artist", read.items.get(1).artist);
		assertEquals(AudioItem.TrackType.LIVE_STREAM, read.items.get(1).trackType);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(1, read.getCurrentIndex());
		assertEquals("id", read.id);
	}

	@Test
	public void timesAreMinutesAndSecondsThenHours() {
		// Milliseconds are truncated, so 999 is "0:00"; an hour field appears only from an hour
		// upward, as in 3601000 → "1:00:01".
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:00:01", TimeFormatter.format(3601000));
	}
}
