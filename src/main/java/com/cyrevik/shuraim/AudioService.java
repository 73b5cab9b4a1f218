/*
 * Keeps at most one MediaPlayer, for the current track of a Playlist, and drives it from intents
 * to onStartCommand. A play request for a playlist the service does not hold is parked until
 * onPlaylistLoaded or onPlaylistExpanded delivers it on the main thread. Each state change is
 * mirrored into the playlist and broadcast locally, along with track, now-playing text, seek and
 * error events. Bound clients read position, duration and state directly.
 */
package com.cyrevik.shuraim;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a bundled asset, a downloaded copy from the audio
 * cache, or the remote uri as a stream. Reports its state as local broadcasts and moves on at the
 * end of a track as the playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.cyrevik.shuraim.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.cyrevik.shuraim.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.cyrevik.shuraim.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.cyrevik.shuraim.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.cyrevik.shuraim.audio.action.NEXT";

	// The cache file the app's screen selects in the audio cache service
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points here, so the static
	 * hand-over reaches the live instance or nobody.
	 */
	private static volatile AudioService runningService;

	/**
	 * Milliseconds saved on pause. onPrepared seeks back to it only when resumeFromCurrentPosition
	 * is set and the value is above zero.
	 */
	int resumePosition;
	private boolean resumeFromCurrentPosition;
	private Playlist playlist;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private State state = State.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean streaming;
	private String nowPlayingText = "";
	/**
	 * A playlist id waiting for hand-over, with the track index to start at. An index of -1 makes
	 * playTrack fall back to the first track in play order.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcasts;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcasts = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra("com.cyrevik.shuraim.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.cyrevik.shuraim.extra.PLAYLIST_ID");
			// A first or different playlist must arrive before anything plays. A request for the
			// held playlist falls through to resume or playTrack.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Wait for that playlist: its manager loads it and hands it over
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra("com.cyrevik.shuraim.extra.PLAYLIST_LOAD_INTENT");
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// A cancelled load intent drops the wait, so a later hand-over of that
						// playlist is ignored.
						pendingPlaylistId = null;
					}
				}
			} else if (state == State.Paused && playlist != null && playlist.isCurrentIndex(index)
					&& AudioItem.sameItem(currentItem, playlist.getCurrentItem())) {
				// Only a paused player on the same current index and item resumes in place.
				// Anything else builds a new player through playTrack.
				resume();
			} else {
				playTrack(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && playlist != null && playlist.size() > 0) {
			int index = ACTION_PREVIOUS.equals(action) ? playlist.previous() : playlist.next(Playlist.AdvanceMode.MANUAL);
			// A stopped player only moves the selection
			if (state == State.Stopped) {
				// Re-broadcasts Stopped for the moved selection; no player is created.
				setState(State.Stopped);
			} else {
				playTrack(index);
			}
		}
		// After the process is killed, the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * A loaded playlist goes to the running service when it waits for that playlist.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist loaded) {
		final AudioService service = runningService;
		if (service == null || loaded == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				// A playlist with another id is dropped. The awaited id is cleared, so a second
				// delivery of the same playlist does not restart playback.
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.playTrack(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * Plays the track at the index (the first in play order when the index is not valid).
	 */
	private void playTrack(int index) {
		// Releasing first leaves at most one player alive after each call.
		releasePlayer();
		if (playlist == null || playlist.size() == 0) {
			setState(State.Stopped);
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// Clearing the index first makes next pick from the start of the play order; e.g.
			// index 7 in a 5-track list plays what next returns from -1.
			playlist.setCurrentIndex(-1);
			index = playlist.next(Playlist.AdvanceMode.MANUAL);
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = currentItem.title;
		broadcast(new Intent("com.cyrevik.shuraim.broadcast.TRACK_CHANGED")
				.putExtra("com.cyrevik.shuraim.extra.TRACK_INDEX", index));
		broadcast(new Intent("com.cyrevik.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.cyrevik.shuraim.extra.NOW_PLAYING_TEXT", nowPlayingText));
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			// Assets take precedence over the cache. A remote track plays from its downloaded copy
			// when one exists; otherwise it streams from the uri.
			String cachedPath = getCachedPath(currentItem);
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset names are relative to the playlist folder: folder "audio" and uri "a.mp3"
				// open "audio/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
						? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else {
				streaming = true;
				player.setDataSource(currentItem.uri);
			}
			// Position, duration and seek calls are refused while Preparing, until onPrepared
			// switches to Playing.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failed source releases the player and broadcasts ERROR with the exception message.
			reportError(e.getMessage());
		}
	}

	/**
	 * The downloaded copy of the track in the audio cache, when its file is there.
	 */
	static String getCachedPath(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// A track counts as cached only when its record says downloaded and the file exists, so a
		// deleted file falls back to streaming.
		if (cache != null && item.uri != null && cache.isCached(item.uri) && cache.getItem(item.uri).downloaded) {
			String path = cache.getPath(item.uri);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A callback from a player that has since been replaced is ignored.
		if (mp != player) {
			return;
		}
		if (resumeFromCurrentPosition && resumePosition > 0) {
			mp.seekTo(resumePosition);
		}
		mp.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player || playlist == null) {
			return;
		}
		// AUTOMATIC lets the playlist apply repeat and shuffle. A result of -1 means play is over,
		// and the player stops.
		int next = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
		if (next == -1) {
			stop();
		} else {
			playTrack(next);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		reportError(getString(R.string.error_playing_track, what, extra));
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion after
		// it.
		return true;
	}

	private void reportError(String message) {
		releasePlayer();
		setState(State.Stopped);
		broadcast(new Intent("com.cyrevik.shuraim.broadcast.ERROR")
				.putExtra("com.cyrevik.shuraim.extra.ERROR_MESSAGE", message != null ? message : getString(R.string.error_playing_track, 0, 0)));
	}

	private void resume() {
		if (player != null && state == State.Paused) {
			player.start();
			setState(State.Playing);
		}
	}

	private void pause() {
		if (player != null && state == State.Playing) {
			player.pause();
			// Saved at pause so a later prepare can seek back to it.
			resumePosition = player.getCurrentPosition();
			setState(State.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcast(new Intent("com.cyrevik.shuraim.broadcast.STATE_CHANGED")
				.putExtra("com.cyrevik.shuraim.extra.STATE", newState.name()));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.sendBroadcast(intent);
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isStreaming() {
		// True only between playTrack choosing the remote uri and the player's release.
		return streaming && player != null;
	}

	/**
	 * A track is loaded while the player is not stopped.
	 */
	public boolean hasTrack() {
		return player != null && currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public int getCurrentPosition() {
		// -1 while there is no player or it is still preparing.
		return player != null && state != State.Preparing ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return player != null && state != State.Preparing ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (player != null && state != State.Preparing) {
			player.seekTo(position);
			broadcast(new Intent("com.cyrevik.shuraim.broadcast.POSITION_CHANGED")
					.putExtra("com.cyrevik.shuraim.extra.SEEK_POSITION", position));
		}
	}

	public String getNowPlayingText() {
		return hasTrack() ? nowPlayingText : getString(R.string.no_track);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumeFromCurrentPosition(boolean resume) {
		resumeFromCurrentPosition = resume;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The local mode is reported only while no playlist is held.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Stored locally and in the current playlist, if any. A playlist set later keeps its own
		// mode.
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
