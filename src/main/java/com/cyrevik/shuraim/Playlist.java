package com.cyrevik.shuraim;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, its play order (sequential or shuffled) and its
 * repeat mode.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum UpdateMode { MANUAL, AUTOMATIC }

	/**
	 * MANUAL is a user's previous or next; AUTOMATIC is the move at the end of a track, which follows
	 * the repeat mode.
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * Created lazily by init() and shared by all playlists.
	 */
	private static Random random;

	public String name;
	public String id;
	public Builder.Source type;
	public String folder = "";
	public String title = "";
	public String description = "";
	public String language = "";
	public String category = "";
	public int version;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public UpdateMode updateMode = UpdateMode.MANUAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String className;
	public ArrayList<AudioItem> items = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * -1 means there is no current track.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * The playlist a serializer has loaded.
	 */
	public Playlist(Serializer serializer, Context context) throws IOException {
		// The keys type, shuffleMode, updateMode, repeatMode and items are required. A missing key
		// or an unknown enum name becomes an IOException; the other keys fall back to defaults.
		try {
			JSONObject json = serializer.json;
			// The null defaults keep a missing name, id or className null. This matches toJson,
			// which writes no key for a null value.
			name = json.optString("name", null);
			id = json.optString("id", null);
			type = Builder.Source.valueOf(json.getString("type"));
			folder = json.optString("folder");
			title = json.optString("title");
			description = json.optString("description");
			language = json.optString("language");
			category = json.optString("category");
			version = json.optInt("version");
			shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			className = json.optString("className", null);
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				items.add(AudioItem.fromJson(array.getJSONObject(i)));
			}
			// When shuffleOrder is absent it stays null, and playOrder then uses sequential order.
			array = json.optJSONArray("shuffleOrder");
			if (array != null) {
				shuffleOrder = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					shuffleOrder.add(array.getInt(i));
				}
			}
			// When absent this is -1, meaning no current track.
			currentIndex = json.optInt("currentIndex", -1);
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Bad playlist file", e);
		}
	}

	private JSONObject toJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(item.toJson());
		}
		// JSONObject.put with a null value removes the key, so a null name, id or className is
		// left out.
		JSONObject json = new JSONObject().put("name", name).put("id", id).put("type", type.name())
				.put("folder", folder).put("title", title).put("description", description).put("language", language)
				.put("category", category).put("version", version).put("shuffleMode", shuffleMode.name())
				.put("updateMode", updateMode.name()).put("repeatMode", repeatMode.name()).put("className", className)
				.put("items", array).put("currentIndex", currentIndex);
		if (shuffleOrder != null) {
			json.put("shuffleOrder", new JSONArray(shuffleOrder));
		}
		return json;
	}

	/**
	 * Expandable when a track is remote: such a list goes through the playlist manager.
	 */
	public static boolean isExpandable(Context context) {
		for (String file : context.getResources().getStringArray(R.array.Audio23451_track_files)) {
			if (file.contains("://")) {
				return true;
			}
		}
		return false;
	}

	public static synchronized void init() {
		if (random == null) {
			random = new Random();
		}
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	/**
	 * Two playlists are the same list when their ids match, whatever their tracks and modes.
	 */
	public boolean isSameAs(Playlist other) {
		// A null id never matches, not even this playlist's own.
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// The index is not checked against the range; an out-of-range index makes getCurrentItem
		// return null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		// -1 is never current, even when currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * A new random play order of all the tracks.
	 */
	public void shuffle() {
		init();
		// This is a permutation of 0..size()-1. Rebuild it after the items change, because
		// playOrder ignores an order of the wrong size.
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder, random);
	}

	private List<Integer> playOrder() {
		// A shuffle order whose size no longer matches the items is ignored in favour of
		// sequential order.
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
			return shuffleOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order and returns its index. At the end a manual move or
	 * repeat-all wraps to the first track; an automatic one with repeat off returns -1 and stays.
	 * An automatic move with repeat-one stays on the current track.
	 */
	public int next(AdvanceMode mode) {
		if (size() == 0) {
			return -1;
		}
		// Only automatic moves repeat one track; a manual next always moves on.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		List<Integer> order = playOrder();
		// A current index missing from the order gives position 0, the first track. For example,
		// order [2,0,1] with current 1 gives position 3, past the end.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last, and returns its index.
	 */
	public int previous() {
		if (size() == 0) {
			return -1;
		}
		List<Integer> order = playOrder();
		// A current index missing from the order gives -2 here and wraps to the last track.
		int position = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(position < 0 ? order.size() - 1 : position);
		return currentIndex;
	}

	/**
	 * Makes a playlist from the track arrays: files, titles, descriptions and track types, one entry
	 * a track.
	 */
	public static class Builder {

		public enum Source { LOCAL, REMOTE }

		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		public String id;
		public String title = "";
		public String description = "";
		public String language = "";
		public String category = "";
		public int version;
		public UpdateMode updateMode = UpdateMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public Source source = Source.REMOTE;
		public volatile State state = State.PENDING;
		private final ArrayList<AudioItem> tracks = new ArrayList<>();

		public Builder(Context context) {
		}

		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Replaces all the tracks, where addTracks appends.
			tracks.clear();
			return addTracks(files, titles, descriptions, trackTypes);
		}

		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The files array sets the track count. Missing titles and descriptions become "", and
			// missing types are parsed from "".
			for (int i = 0; i < files.length; i++) {
				tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "",
						AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : "")));
			}
			return this;
		}

		/**
		 * The playlist, or null when the build was cancelled.
		 */
		public Playlist build() {
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = title;
			playlist.title = title;
			playlist.description = description;
			playlist.language = language;
			playlist.category = category;
			playlist.version = version;
			playlist.updateMode = updateMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.className = activityClassName;
			playlist.type = source;
			// A copy, so tracks added to the builder later do not change the built playlist.
			playlist.items = new ArrayList<>(tracks);
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			// cancel may come from another thread, so a cancel that lands while the playlist is
			// being filled still returns null.
			if (state == State.CANCELLED) {
				return null;
			}
			state = State.DONE;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/**
	 * Writes a playlist to its JSON file and reads one back; the file records when it was written.
	 */
	public static class Serializer {

		public enum State { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

		public volatile State state = State.IDLE;
		public long timestamp;
		private final Playlist playlist;
		private JSONObject json;

		public Serializer() {
			this(null);
		}

		public Serializer(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app's private file; a missing file throws FileNotFoundException.
		 */
		public void load(Context context, String fileName) throws IOException {
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				byte[] buffer = new byte[8192];
				int count;
				// A cancel stops reading at the next buffer; state stays CANCELLED and json is not
				// set.
				while ((count = in.read(buffer)) > 0 && !isCancelled()) {
					bytes.write(buffer, 0, count);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				// A file without a timestamp is treated as a bad playlist file.
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException e) {
				state = State.ERROR;
				throw new IOException("Bad playlist file " + fileName, e);
			}
		}

		public void write(DataOutputStream out) throws IOException {
			try {
				// timestamp is updated even if the write then fails.
				timestamp = System.currentTimeMillis();
				out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
