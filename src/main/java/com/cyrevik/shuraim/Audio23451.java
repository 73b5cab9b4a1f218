/*
 * Shows a playlist of audio tracks, plays them through AudioService and caches them through
 * AudioCacheService, and runs the music control bar. onCreate builds the playlist from local
 * resource arrays, takes the one Audio23451_PlaylistManager holds in memory, or asks that manager
 * service to load or expand one; the manager answers by local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these. When the audio service connects, its playlist is matched with this
 * one and any pending autoplay starts; later AudioServiceReceiver keeps the seek bar, times, title
 * and buttons in step with the service. When the cache service connects, a background
 * PlaylistCacheSyncTask checks cache entries against files on disk, and the context menu sends
 * ringtone, share, download and track-info requests through permission dialogs, helper services
 * and metadata tasks.
 */
package com.cyrevik.shuraim;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click, track-click and track-context-menu listener, so refreshPlaylistAdapter
 * hands this same instance to the adapter three times.
 */
public class Audio23451 extends AndromoActivity 
						implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Intent extra holding a playlist index to play once both a playlist and a bound service
	 * exist; onCreate reads it only on a fresh start, so a recreated activity does not replay it.
	 */
	public static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Keys in the getPrefs file; the stored values are enum names, which getShuffleModeOrDefault
	 * and getRepeatModeOrDefault parse back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Id set on both playlists this activity builds, the local one in onCreate and the template in
	 * startPlaylistExpand.
	 */
	protected static final String PLAYLIST_ID = "Audio23451/playlist_231122_62321_23451";

	// Request code for the write settings screen
	protected static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs: the progress dialog starts the metadata lookup from
	 * onPrepareDialog, and showTrackInfo replaces it with the info dialog once results arrive.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes given to requestPermissions and returned to onRequestPermissionsResult;
	 * checkPermissionAndSetRingtone maps them to RingtoneManager types, and
	 * pendingPermissionRequest holds one of them or -1.
	 */
	public static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
	public static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	public static final int PERMISSION_REQUEST_RINGTONE = 1;

	// Constants for the context menu groups
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids pick the action in onContextItemSelected while the item id carries the track
	 * position; onCreateTrackContextMenu adds items from the info, ringtone, notification, alarm
	 * and share groups.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

	private static boolean enabled = true;

	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static AndromoActivity.AboutHelper aboutHelper = new AndromoActivity.AboutHelper();

	/**
	 * Position of this class in R.array.activity_000_classes, found in onCreate, or -1 when no
	 * entry matches; the share fallback passes it to ActivityTitleHelper.
	 */
	int activityIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True when the playlist comes from the manager service rather than local resource arrays; it
	 * decides saving in onStop and reloading in onRestart, and is saved with the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * pendingAutoPlay plays from index 0 while pendingAutoPlayTrack names an index; both wait
	 * until a playlist and a bound service exist, and whichever of onServiceConnected or
	 * refreshPlaylistAdapter sees both first uses them up.
	 */
	private boolean pendingAutoPlay;
	private int pendingAutoPlayTrack = -1;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the menu item exists; onCreateOptionsMenu then
	 * shows the spinner.
	 */
	private boolean startProgressWhenActionReady;
	private boolean retainingInstance;

	/**
	 * Last swatch colour applied as the background of the music controls layout.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitleText, even when the view was not found; compared with the
	 * no_track string to decide whether a title may be overwritten, and saved across recreation.
	 */
	private String statusText;

	/**
	 * The activity's playlist, null until built or loaded; after onServiceConnected or playTrackAt
	 * it can be the very object the service holds, so changes to it reach the service directly.
	 */
	private Playlist playlist;

	// the following things need to participate in configuration changes
	boolean showingTrackInfo;
	/**
	 * Texts for the info dialog, filled by showTrackInfo, read by onPrepareDialog and written to
	 * the saved state so an open dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoPath;
	/**
	 * Track whose info lookup is running; it is saved as a parcelable, and onCreate treats a
	 * restored one as restoring track info, which lets the playlist load accept any age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo once a result arrives.
	 */
	MetadataTask pendingTask;
	/**
	 * A live stream whose uri equals this value skips the stats lookup in onPrepareDialog and
	 * shows empty metadata; it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState, reapplied in
	 * onPrepareDialog, reset to 0 for each new track.
	 */
	int trackInfoScrollY;

	/**
	 * View inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The controls are inflated from a ViewStub, so these views are looked up lazily; onStop
	 * clears seekBar and trackTitleView so they are found again on the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Carry a ringtone request across permission dialogs, the system settings screen and the
	 * permission result; -1 means none is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Started when the cache service connects and cancelled in onStop.
	 */
	private PlaylistCacheSyncTask cacheSyncTask;

	/**
	 * One Toast reused, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * ARGB white at alpha 0xDF (about 87 percent) until applyToolbarColors runs; toolbarThemeColor
	 * tints controls and active modes, indicatorColor tints inactive shuffle and repeat
	 * indicators.
	 */
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;

	/**
	 * Switches for the context menu actions; each one gates both adding the item and handling it.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationAllowed = true;

	private boolean alarmAllowed = true;

	private boolean shareAllowed = true;

	/**
	 * Decides whether onCreateOptionsMenu shows the share item as an always-visible icon or
	 * removes it.
	 */
	private boolean shareIconShown = true;

	/**
	 * Visibility the blink task applies next; it flips on each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Bound to the thread that builds the activity; metadata callbacks post dialog work through
	 * it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	// Represents the current service activity
	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private CacheEventListener cacheServiceHolder;

	/**
	 * The three receivers are registered through this manager, so they hear only broadcasts sent
	 * inside this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * audioServiceBinding is set as soon as bindService is called, before the connection arrives;
	 * onStart checks both flags to avoid a second bind, and onStop unbinds if either is set.
	 */
	private boolean audioServiceBound = false;

	private boolean audioServiceBinding = false;

	private boolean cacheServiceBound;

	/**
	 * Runs once the audio service is bound: adopts the service instance, refreshes the controls,
	 * matches playlists and starts any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only wraps a reference to the service, so audioService can be null; the
			// checks below allow for that.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			// Determine what to display
			updatePlaybackUi();

			// Resumes the paused-time blink when the service is paused on this playlist.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			// Both a playlist and a service are needed to match the two and to autoplay.
			if (playlist != null && audioService != null) {
				// Get any previous playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// The service already holds tracks; if they are a different playlist, nothing here
				// changes, and the service keeps its own until something plays.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// There is a previous playlist in progress - check for differences
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's object means the current index, shuffle order and
						// state shown match what the service plays; the resume position is reset
						// and the adapter switched to the same object.
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeFromCurrentPosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// There is NO previous playlist
					audioService.setPlaylist(playlist);
					// The service was empty, so it takes this playlist with playback starting from
					// the track's start.
					audioService.resumePosition = 0;
					audioService.setResumeFromCurrentPosition(false);
				}

				// An explicit index wins over the plain autoplay flag; for example, a launch with
				// AutoPlayTrack 3 calls playTrackAt(3) and then clears both.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Done last, since the mode fallbacks can read the now-bound service.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps the last instance until onDestroy.
			audioServiceBound = false;
		}

	};

	/**
	 * Runs once the cache service is bound: selects this app's cache file, merges a per-activity
	 * cache file if one exists, then starts the disk audit.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The same reference pattern as the audio connection; the code below does not check
			// for null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// Switch to this app's cache
			String cacheKey = "audio_cache.dat";
			if (cacheKey.length() > 0) {
				// Three cases: nothing loaded selects the key; a loaded cache with no current file
				// selects it with the true flag; a loaded cache for another file is stored and
				// saved under its own name before switching, so its entries are kept.
				if (audioCacheService.cache != null) {
					// Check whether the loaded cache should be selected
					if (!cacheKey.equals(audioCacheService.currentFile)) {
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
							// The active cache is not defined yet
							audioCacheService.selectCache(cacheKey, true);
						} else {
							// Store the active cache before switching
							AudioCacheService.putCache(audioCacheService.currentFile, audioCacheService.cache);
							audioCacheService.save(audioCacheService.currentFile);
							audioCacheService.selectCache(cacheKey, false);
						}
					}
				} else {
					// The cache has not been loaded yet
					audioCacheService.selectCache(cacheKey, false);
				}
			}

			// Restore the playback cache if available
			cacheKey = "Audio23451_cache.dat";
			// Starts AudioCacheLoader with the merge-and-delete extra only when that file is not
			// reported as not found and is not already the active cache.
			if (cacheKey.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, cacheKey)
					&& !cacheKey.equals(audioCacheService.currentFile)) {
				Intent cacheLoadIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				cacheLoadIntent.putExtra("com.cyrevik.shuraim.extra.FILENAME", cacheKey);
				cacheLoadIntent.putExtra("com.cyrevik.shuraim.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(cacheLoadIntent);
			}

			// Audit the list against the files on disk
			cacheSyncTask = new PlaylistCacheSyncTask();
			// Set before execute because doInBackground reads every field through parent.
			cacheSyncTask.parent = Audio23451.this;
			// Started here so the audit sees the cache just selected; it runs on a worker thread
			// and refreshes the list in onPostExecute.
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheServiceHolder = null;
		}

	};

	/**
	 * Each run flips the current time view between visible and invisible; startBlinking posts it
	 * after the timer's interval and stopBlinking removes it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			// Does nothing until the time view has been looked up by setCurrentTimeText.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Runnable to refresh the seek bar
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Polls the service for the position, shows it, and reposts itself after 1000 ms while
			// the service reports playing, so the loop stops by itself once playback ends.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means none is known; the bar gets -1, which SeekBar clamps
					// to its minimum, and the time reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update the progress bar again in a second while the service is playing
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * Builds the share text for a track: the title plus artist, album and year in brackets, then
	 * the uri if it is shareable. For title Song, artist A and album B it gives "Song (A, B)",
	 * plus " " and the uri when shareable. With no title the uri alone is used, and the result is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistDefined = (artist != null && artist.length() > 0);
				boolean albumDefined = (album != null && album.length() > 0);
				boolean yearDefined = (year != null && year.length() > 0);

				if (artistDefined || albumDefined || yearDefined) {
					// Append the extra details in brackets
					title += " (";
					if (artistDefined) {
						title += artist;
						if (albumDefined) {
							title += ", " + album;
						}
						if (yearDefined) {
							title += ", " + year;
						}
					} else if (albumDefined) {
						title += album;
						if (yearDefined) {
							title += ", " + year;
						}
					} else if (yearDefined) {
						title += year;
					}
					title += ")";
				}
				// title is non-empty on this path, so a shareable uri is added after a space.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						message = title + " ";
					} else {
						message = title;
					}
					message += item.uri;
				} else {
					message = title;
				}
			} else {
				// No title: the uri stands alone, and if that is empty too, the listening_to
				// string is filled with an empty message.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Records the request and target track first so the permission result callback, which receives
	 * only the request code, can finish the job. requestCode selects the ringtone kind; trackIndex
	 * is the playlist index of the track.
	 */
	private void checkPermissionAndSetRingtone(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrackIndex = trackIndex;
		// Only storage access is checked here; callers check the write-settings permission with
		// canWriteSettings first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted - ask for it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The user declined before, so explain first; the request is sent only on OK and
				// its result arrives in onRequestPermissionsResult.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Cancel clears the pending request; OK sends the stored request code,
						// which equals requestCode here.
						switch (which) {
						case Dialog.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrackIndex = -1;
							return;
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio23451.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							return;
						default:
							// Clear the pending request/track when the user cancels
							pendingPermissionRequest = -1;
							pendingPermissionTrackIndex = -1;
							return;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						// Clear the pending request/track when the user cancels
						pendingPermissionRequest = -1;
						pendingPermissionTrackIndex = -1;
					}

				});
				// Nothing more happens now; the flow continues in onRequestPermissionsResult with
				// the pending fields.
				return;
			}
			// Send the request now for the first time
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Permission is granted
		switch (requestCode) {
		// Permission already held: the request code maps to a RingtoneManager type; an unknown
		// code does nothing, but the pending fields are still cleared.
		case PERMISSION_REQUEST_RINGTONE:
			setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrackIndex = -1;
	}

	/**
	 * Asks the manager service to read the saved JSON playlist; it answers with PLAYLIST_LOADED,
	 * or with PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.cyrevik.shuraim.Audio23451.PlaylistManager.action.LOAD", null, this,
				Audio23451_PlaylistManager.class);
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", "Audio23451_playlist.json");
		// maxAge is in milliseconds; onCreate and onRestart pass one day or 0.
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from metadata task callbacks, possibly off the main thread, so the dialog work is
	 * posted to the handler; the pending fields are cleared first so a later save or cancel does
	 * not target a finished lookup.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// removeDialog drops the managed progress dialog, so the next info request
					// builds a new one and runs onPrepareDialog again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty sentinel is compared by identity; either case shows only the
					// playlist title and no stats.
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String br = System.getProperty("line.separator");
						// A stream song title goes under the playlist title after a blank line, as
						// in "Title", two separators, then the song.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + br + br + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Build up the shoutcast stats header
						StringBuilder sb = new StringBuilder();
						// Status 0 means offline and any other value online; listener counts and
						// bitrate follow on separate lines.
						sb.append((metadata.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online))).
								append(br).
								append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).
								append(br).
								append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).
								append(br).
								append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).
								append(br).
								append(getString(R.string.metadata_bitrate, metadata.bitrate));

						// Listener stats belong to a live stream only
						trackInfoShoutcast = item.trackType.isLiveStream() ? sb.toString() : "";
					}
					// Artist, album and year are the file's tags; a stream or a failed lookup has
					// none, so stale values from an earlier track are not shown by onPrepareDialog.
					trackInfoArtist = metadata != null ? metadata.artist : "";
					trackInfoAlbum = metadata != null ? metadata.album : "";
					trackInfoYear = metadata != null ? metadata.year : "";
					// The description comes from the playlist item, not from the metadata.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog makes onPrepareDialog fill the dialog from the fields just set.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on keeps the current icon and tints it with the highlight colour; sequential or any
	 * other mode restores the shuffle icon in the dimmer indicator colour.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode newMode) {
		ImageButton imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (newMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, which can be
	 * separate objects; it then updates the indicator, saves the mode name for
	 * getShuffleModeOrDefault and shows the optional toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode value, final String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = value;
			// Re-shuffle every time the shuffle mode is toggled to ON
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		// When the service shares the activity's object, the shuffle below reshuffles the same
		// playlist a second time.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				boolean importOriginalShuffle = false;
				Playlist originalPlaylist = this.playlist;
				// The order is copied when the sizes agree or the service's list is empty, so both
				// follow the same order; for example, a 10-entry order is copied to a 10-track
				// service playlist, while a 12-track one shuffles on its own.
				if (originalPlaylist != null && originalPlaylist.shuffleOrder != null
						&& (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| originalPlaylist.shuffleOrder.size() == servicePlaylist.items.size())) {
					// Import the track order from the original playlist
					servicePlaylist.shuffleOrder = new ArrayList<>(originalPlaylist.shuffleOrder);
					importOriginalShuffle = true;
				}
				if (!importOriginalShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		// The indicator is updated even when neither playlist exists, so the mode is still shown
		// and saved.
		updateShuffleIndicator(value);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the next getShuffleModeOrDefault call reads the
				// new value.
				editor.putString(PREF_PLAYLIST_MODE, value.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Off shows the repeat icon in the dim colour, one track swaps to the repeat-one icon in the
	 * highlight colour, and all tracks shows the repeat icon in the highlight colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets a repeat mode on the service and the activity's playlist, updates the indicator, saves
	 * the name for getRepeatModeOrDefault and shows the optional toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode pm, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(pm);
		}
		if (playlist != null) {
			playlist.repeatMode = pm;
		}
		updateRepeatIndicator(pm);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, pm.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener onClickListener,
									  final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * The pause button shows only while the service plays this playlist, otherwise the play
	 * button; one of the two is visible at a time.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		boolean myPlaying = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (myPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (myPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the cache file name through the cache service and checks that the file exists;
	 * false when the service is not bound or the name is empty. The sync task calls it on its
	 * worker thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a non-null uri other than lastBadHtml; while lastBadHtml is null, any non-null uri
	 * counts as new.
	 */
	private boolean isNewHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used when the app cannot write system settings: it stores the request, explains, and on OK
	 * opens the system screen; onActivityResult picks the chain up from there.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// Save the permission details for onActivityResult
		pendingPermissionRequest = requestCode;
		pendingPermissionTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case Dialog.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionTrackIndex = -1;
					return;
				case Dialog.BUTTON_POSITIVE:
					// This action string is the value of Settings.ACTION_MANAGE_WRITE_SETTINGS,
					// and the package uri opens the screen for this app.
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.cyrevik.shuraim"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					return;
				default:
					// Clear the pending request/track when the user cancels
					pendingPermissionRequest = -1;
					pendingPermissionTrackIndex = -1;
					return;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				// Clear the pending request/track when the user cancels
				pendingPermissionRequest = -1;
				pendingPermissionTrackIndex = -1;
			}

		});
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its current track.
	 * Without a service playlist, it is handed over directly. Otherwise the activity's playlist is
	 * compared field by field with the service's; if they differ and the new one is not the same
	 * playlist as the service's, the service is left alone. Otherwise the current track is found
	 * in the new one, and the service's state is copied over before the hand-off.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				Playlist current = this.playlist;
				boolean unchanged = true;
				// The same object counts as unchanged, so the track search is skipped and the new
				// playlist keeps its own index.
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name) || !ObjectUtils.equal(servicePlaylist.id, current.id)
								|| !ObjectUtils.equal(servicePlaylist.type, current.type) || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								|| !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !ObjectUtils.equal(servicePlaylist.updateMode, current.updateMode)
								|| !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !ObjectUtils.equal(servicePlaylist.className, current.className)
								|| !ObjectUtils.equal(servicePlaylist.items, current.items) || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is reused when its item matches the service's current
					// item; for example, index 4 holding the playing track sets index 4 on the new
					// playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.sameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							// When object equality finds nothing, a case-insensitive uri match is
							// tried; a track moved to position 6 is found at 6 by either search.
							if (index == -1) {
								String uri = currentItem.uri;
								if (newPlaylist.items != null && uri != null) {
									for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// A -1 or out-of-range index leaves the new playlist's own index as it is.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the player state so the new playlist reflects what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			// The resume position is reset, so a later play starts the track from its beginning.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A text color of -1 means none was given, so the primary text color of the toolbar theme is
	 * used; otherwise the given color is the main color and indicators get the theme's secondary
	 * text color derived from it.
	 */
	private void applyToolbarColors(final int textColor) {
		if (textColor == -1) {
			int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				toolbarThemeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			toolbarThemeColor = textColor;
		}
		// Indicators start with the main colour and, when the toolbar theme resolves, get the
		// theme's secondary text colour derived from it.
		indicatorColor = toolbarThemeColor;
		int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), toolbarThemeColor);
		}
		// Play, pause, skip buttons and the two time texts get the main colour; the shuffle and
		// repeat indicators get the dimmer one.
		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a track that is not a
	 * live stream, and telephony for the ringtone type, with a toast for the first that fails; it
	 * then sends the item, playlist folder and type to SetRingtoneService, which reports back
	 * through SetRingtoneReceiver.
	 */
	private void setRingtone(final int index, final int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		// An invalid index leaves item null and ends in the could-not-get-selected-item toast.
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.trackType.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		// Notification and alarm sounds are still allowed on devices without telephony.
		if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// If we get here, the track is valid - create the intent
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.cyrevik.shuraim.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.cyrevik.shuraim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.cyrevik.shuraim.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTotalTimeText(final String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the index on the activity's playlist, reads the track through the adapter's playlist,
	 * and if both a track and a service exist, hands the playlist over and starts the play action
	 * with the index. It binds when not yet bound, and otherwise refreshes the controls now.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// An index past the end gives no item, and then only the playlist index changes.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeFromCurrentPosition(false);

			// startService keeps the service running past this activity's binding; the index extra
			// picks the track.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.cyrevik.shuraim.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the view makes setTrackTitleText look it up again, since the controls may
			// have been reinflated.
			trackTitleView = null;

			// The bind reuses the play intent; onServiceConnected refreshes the display and clears
			// nothing about the play request, which was already sent.
			if (!audioServiceBound) {
				// The display is refreshed in onServiceConnected
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Gives "audio_event", from the lowercased type name with a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gives the label for a RingtoneManager type and throws for any other value; every caller here
	 * passes one of the three constants.
	 */
	private String getRingtoneTypeName(final int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private void setTrackTitleText(final String text) {
		// statusText is kept even when the view is missing, so the text survives into
		// onSaveInstanceState.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a template playlist with this activity's id and saved modes, stores it as the
	 * manager's current playlist, and asks the manager to expand it from the track resource arrays
	 * and save it; the spinner runs until PLAYLIST_EXPANDED or an expanding error hides it.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.cyrevik.shuraim.Audio23451.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio23451_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = PLAYLIST_ID;
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleModeOrDefault();
		builder.repeatMode = getRepeatModeOrDefault();
		builder.activityClassName = getClass().getName();
		Audio23451_PlaylistManager.setCurrentPlaylist(builder.build());
		// The four arrays are parallel: entry i of files, titles, descriptions and types describe
		// the same track.
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23451_track_files);
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23451_track_titles);
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23451_track_descriptions);
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23451_track_types);
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", "Audio23451_playlist.json");
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the position
	 * savePlaylistScrollState stored, then handles a pending autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity is passed as both the track click and the context menu listener.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
		if (storage != null) {
			int itemIndex = storage.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(itemIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or paused on another playlist, so
			// a session on this playlist is not interrupted; for example, with AutoPlayTrack 2 and
			// a stopped service, track 2 plays. The request is used up either way.
			if (pendingAutoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else {
				// With no pending request there is nothing to do.
				if (!pendingAutoPlay) {
					return;
				}
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * A named preferences file for the shuffle and repeat modes, separate from the activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.cyrevik.shuraim.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode with OFF as the default; a saved name that is not an enum
	 * constant makes valueOf throw IllegalArgumentException. The playlist or service fallback
	 * applies only when no mode was read.
	 */
	private Playlist.RepeatMode getRepeatModeOrDefault() {
		// Load from preferences
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			// Get from playlist or audio service or OFF
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same as getRepeatModeOrDefault, for the shuffle mode with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleModeOrDefault() {
		// Load from preferences
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			// Get from playlist or audio service or SEQUENTIAL
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row for refreshPlaylistAdapter, plus the playlist's state
	 * name and current index.
	 */
	private void savePlaylistScrollState() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, as in an empty list, so 0 is stored.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences storage = getPreferences(Context.MODE_PRIVATE);
			if (storage != null) {
				SharedPreferences.Editor editor = storage.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23 the write-settings grant is checked at runtime; on earlier versions it counts as
	 * granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service is treated as phone capable, so only a known PHONE_TYPE_NONE
		// blocks ringtones.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * A ProgressBar as the refresh item's action view replaces its icon with a spinner; without
	 * the item, the request is kept for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			startProgressWhenActionReady = false;
		} else {
			// Show the progress once the menu item is available
			startProgressWhenActionReady = true;
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Clearing the action view restores the icon, and any waiting request is dropped.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. While the service holds this playlist, it enables
	 * seeking and fills the duration, position, title and buttons, starting the progress loop when
	 * playing; otherwise it disables the bar, zeroes the times, shows the no-track title, stops
	 * blinking and redraws the list.
	 */
	private void updatePlaybackUi() {
		// Determine what to display
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Looked up fresh each time, since onStop clears seekBar.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// A playlist can be loaded with no track selected; the bar then stays at 0.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Track Title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// A title is written only when none is set or the placeholder shows, so a
						// NOW_PLAYING_TEXT update is not overwritten.
						setTrackTitleText(audioService.getNowPlayingText());
					}
					// Seek position
					int pos = audioService.getCurrentPosition();
					String text;
					if (pos != -1) {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					// Total time
					int dur = audioService.getDuration();
					// A duration of -1 means none is known and shows 0:00.
					setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
					// Starts the progress loop, which reposts itself while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// A playlist is loaded, but no track has been selected
					seekBar.setProgress(0);
				}
				// A user drag seeks only while the service holds this playlist, but the time text
				// follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}

				});
				// Set play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// This playlist is not the service's, or there is no service: the bar is reset to
			// idle.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.cyrevik.shuraim.Audio23451.PlaylistManager.action.SAVE", null, this,
				Audio23451_PlaylistManager.class);
		intent.putExtra("com.cyrevik.shuraim.PlaylistManager.extra.FILENAME", "Audio23451_playlist.json");
		// The manager saves whatever is its current playlist, so this one is set first.
		Audio23451_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			// The started flag stops a second post from doubling the blink rate.
			if (!blinkTimer.started) {
				// Toggle the time view visibility while paused
				blinkTimer.handler.postDelayed(blinkTimer.task, blinkTimer.interval);
				blinkTimer.started = true;
			}
		}
	}

	private void stopBlinking() {
		// Needs the time view, so that visibility can be restored to visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.task);
			blinkTimer.started = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleModeOrDefault());
		updateRepeatIndicator(getRepeatModeOrDefault());
	}

	@Override
	public final void onTrackClick(final int index) {
		// Negative positions are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Context menu handlers
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each item's id is the track position, so onContextItemSelected knows the track, while
		// the group id picks the action.
		if (playlist != null && playlist.isValidIndex(position)) {
			// Create the header
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone item is left out on devices without telephony, where setRingtone would
			// refuse the request anyway.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio23451_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared about helper with the theme name material.
		return aboutHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Back from the system write-settings screen; resultCode is not checked because the grant
		// is read directly through canWriteSettings.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Granted: continue the chain with the storage permission check for the saved request
			// and track; denied: drop the request.
			if (canWriteSettings()) {
				// Permission granted - check for storage permission next
				if (pendingPermissionRequest != -1 && pendingPermissionTrackIndex != -1) {
					checkPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionTrackIndex);
				}
			} else {
				// No write settings permission
				pendingPermissionRequest = -1;
				pendingPermissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the current playlist to the service and plays its current index, or 0
			// with no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.cyrevik.shuraim.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cyrevik.shuraim.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop are forwarded as service actions; the UI follows the
					// STATE_CHANGED broadcasts.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service holds this playlist it moves to the previous track; otherwise
				// only the activity's index moves and the list redraws, with no playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				// Same rule for next, which advances in manual mode.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle indicator toggles between sequential and shuffle, with a toast for
				// each.
				if (getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// The repeat indicator cycles off, one track, all tracks, then off again.
				switch (getRepeatModeOrDefault()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position; -1 belongs to items not built by
		// onCreateTrackContextMenu and goes to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Storing the item and showing the progress dialog is enough, because onPrepareDialog
		// starts the lookup for pendingTrackItem.
		if (groupId == MENU_GROUP_INFO) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		// Each ringtone-kind action asks for write settings first, then storage, then calls
		// setRingtone.
		case MENU_GROUP_RINGTONE:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(PERMISSION_REQUEST_RINGTONE, position);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
				}
				return true;
			}
			break;
		case MENU_GROUP_NOTIFICATION:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
				}
				return true;
			}
			break;
		case MENU_GROUP_ALARM:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(PERMISSION_REQUEST_ALARM_SOUND, position);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
				}
				return true;
			}
			break;
		case MENU_GROUP_SHARE:
			// Shares the track's text as plain text through ACTION_SEND; an empty text falls back
			// to this activity's title.
			if (shareAllowed) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String message = buildNowPlayingText(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityIndex));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		case MENU_GROUP_PLAY_AND_DOWNLOAD:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				// Play-and-download builds a pending intent that plays the track after the
				// download ends: the index, playlist id, manager prefix and title go in, plus a
				// nested pending intent that reloads the playlist file.
				if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
					// Separate request codes from IdGenerator keep the two pending intents from
					// matching earlier ones, because PendingIntent matching ignores extras.
					int autoplayRequestCode = IdGenerator.next();
					String title = audioItem.title;
					// Intent to start playback once the download is finished
					Intent playIntent = new Intent("com.cyrevik.shuraim.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.cyrevik.shuraim.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.cyrevik.shuraim.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.cyrevik.shuraim.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.cyrevik.shuraim.extra.PLAYLIST_MANAGER_PREFIX", Audio23451_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.cyrevik.shuraim.extra.TITLE", title);
					}
					Intent loadIntent = Audio23451_PlaylistManager.createLoadIntent(this, "Audio23451_playlist.json");
					playIntent.putExtra("com.cyrevik.shuraim.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
					if (autoplayIntent != null) {
						// A bound cache service takes the download directly; otherwise the same
						// request goes as an intent to start AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.cyrevik.shuraim.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cyrevik.shuraim.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.cyrevik.shuraim.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.cyrevik.shuraim.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
					// getService returned null, so the download is not started.
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			break;
		case MENU_GROUP_DOWNLOAD_ONLY:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
					// Download-only follows the same path without an autoplay intent.
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.cyrevik.shuraim.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.cyrevik.shuraim.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.cyrevik.shuraim.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		case MENU_GROUP_CANCEL_DOWNLOAD:
			// A cancel is sent only for a queued or downloading entry, along with a timestamp and
			// the active cache file name.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					String uri = audioItem.uri;
					if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
						CacheItem.Status status = audioCacheService.cache.getStatus(uri);
						if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
							Intent cancelIntent = new Intent("com.cyrevik.shuraim.FileDownloader.action.CANCEL", null,
									audioCacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.cyrevik.shuraim.extra.FROM_URI", uri);
							cancelIntent.putExtra("com.cyrevik.shuraim.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.cyrevik.shuraim.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
							audioCacheService.startService(cancelIntent);
							return true;
						}
					}
				}
			}
			break;
		case MENU_GROUP_PLAY:
		// Both groups play the selected track.
		case 15:
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;
		case MENU_GROUP_PAUSE:
			// Pause and stop apply only when the service holds this playlist and the selected
			// track is its current one.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.resumePosition = 0;
				audioService.setResumeFromCurrentPosition(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case MENU_GROUP_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.resumePosition = 0;
				audioService.setResumeFromCurrentPosition(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case MENU_GROUP_RESET:
			// Reset puts the saved position back to 0: for the loaded track it also seeks the
			// service, and for other tracks it clears only the cache's saved progress.
			if (audioService != null && playlist != null) {
				boolean cacheChanged = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					// The clicked track is the loaded track - reset the playback position
					audioService.resumePosition = 0;
					audioService.setResumeFromCurrentPosition(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(position), 0);
					}
					cacheChanged = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(position), 0);
					cacheChanged = true;
				}
				if (cacheChanged) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		case MENU_GROUP_DELETE_CACHED_FILE:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
						return true;
					}
					// Delete this item from the cache
					Intent removeFromCacheIntent = new Intent("com.cyrevik.shuraim.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					removeFromCacheIntent.putExtra("com.cyrevik.shuraim.extra.FROM_URI", audioItem.uri);
					startService(removeFromCacheIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// A matched group that could not act still reports the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the content view through the setContentView hook, so the views
		// looked up below exist.
		super.onCreate(savedInstanceState);

		// Fetched before onStart needs it for the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio23451_activity_title);

		// The music controls come from a stub; without it, the lookups below find nothing, and the
		// null checks skip those views.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID clears the inflated id, so the layout keeps its own root id, which
			// onToolbarSwatchReady looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			// A failed inflate hides the stub.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons share this activity as click listener, and onClick tells them apart by id.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// The row count changes, but not the list's own size, so RecyclerView can skip relayout of
		// its parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds the array entry that equals this class's name once the package prefix is removed;
		// no match keeps -1.
		if (activityIndex == -1) {
			String[] classes = getResources().getStringArray(R.array.activity_000_classes);
			String cls = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0, count = classes.length; i < count; i++) {
				if (cls.equals(prefix + classes[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean restoringTrackInfo = false;
		// Restores the dialog texts, title text, progress and menu flags saved in
		// onSaveInstanceState, using the same keys.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending lookup also counts as restoring track info, so the playlist load
			// that follows accepts any age.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once; the control views exist after the stub was
			// inflated above.
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// A recreated activity has its launching intent again: its autoplay was consumed before.
		if (intent != null && savedInstanceState == null) {
			// To be consumed when the audio service is bound
			pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Only an explicit track index autoplays from a launch intent.
		pendingAutoPlay = false;
		// Attempt to use the playlist kept in memory
		if (!Audio23451_PlaylistManager.hasPlaylist(this)) {
			// No playlist in memory: an expandable one is loaded through the manager, while a
			// local one is built here and shown at once.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// The playlist is expandable - load from file; expiry is one day unless restoring track info
				needRefreshAction = true;
				// A saved playlist up to one day old is accepted; while restoring track info any age
				// is accepted so the dialog's data stays valid.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The playlist cannot be expanded - load the local playlist
				Playlist.Builder builder = new Playlist.Builder(this);
				// The local playlist is built synchronously from the four parallel resource arrays
				// with the saved modes.
				builder.id = PLAYLIST_ID;
				builder.source = Playlist.Builder.Source.LOCAL;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio23451_track_files),
						resources.getStringArray(R.array.Audio23451_track_titles),
						resources.getStringArray(R.array.Audio23451_track_descriptions),
						resources.getStringArray(R.array.Audio23451_track_types));
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleModeOrDefault();
				builder.repeatMode = getRepeatModeOrDefault();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager already holds a playlist: a fresh start works out expandability again,
			// while a restore keeps the saved flags.
			if (savedInstanceState == null) {
				// We're not restoring the instance
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// An expansion still running from an earlier instance keeps its spinner visible.
			if (Audio23451_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
			// Takes the manager's in-memory playlist, so no file load is needed.
			playlist = Audio23451_PlaylistManager.getCurrentPlaylist();
			refreshPlaylistAdapter();
		}

		// The hardware volume keys then adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));

		// Remember the original display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no colour was given, so the theme colour is used.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Inflated once per created dialog; onPrepareDialog fills it each time it is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// OK and cancel both mark the dialog closed, so it is not restored
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
		case DIALOG_GETTING_TRACK_INFO:
			// An indeterminate progress dialog; the lookup itself starts in onPrepareDialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling stops the running task and removes the dialog, so a late result
					// does not open the info dialog.
					if (pendingTask != null) {
						// Cancel the background task
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The inflated menu holds share, refresh and the mode submenus; the steps below remove or
		// change items by flag.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide the share menu item
		if (shareIconShown) {
			// Shown as an always-visible action with the share icon.
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh icon and handler
		if (needRefreshAction) {
			// The item is kept for the spinner, and a spinner requested earlier is applied now
			// that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base class overload takes the inflater and a flag as well.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops a running lookup from calling back into a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		// Shows only a toast saying there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position before the list is replaced by the expansion.
			savePlaylistScrollState();
			startPlaylistExpand();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
			// Use the current track
			String message = "";
			// Prefers the service's now-playing text, ignoring the placeholder, plus the current
			// track's shareable uri after a space.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, title);
				}
				AudioItem thisTrack = audioService.getCurrentItem();
				if (thisTrack != null && thisTrack.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += thisTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no loaded service track, the playlist's current item is used through
				// buildNowPlayingText.
				message = buildNowPlayingText(playlist.getCurrentItem());
			}
			// Nothing to share: falls back to the listening_to text with this activity's title.
			if (message.length() == 0) {
				message = getString(R.string.listening_to, ActivityTitleHelper.getTitle(this, activityIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			handled = true;
			break;
		// The shuffle items apply the mode without a toast.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved at each pause, so the position survives leaving and coming back.
		savePlaylistScrollState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Each section (artist, album, year, stats, description) shows its heading, divider and
		// text only when its text is non-empty; otherwise all three are hidden.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Runs only while the dialog is marked open and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll is applied after layout has measured the
							// description text.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The progress dialog starts the lookup for the pending track, and each path ends in
			// showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// A live stream gets a stats task unless its uri equals lastBadHtml, in which case
				// empty metadata is shown at once.
				if (item.trackType.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						// The task is stored so that cancelling the dialog or destroying the
						// activity can stop it.
						ShoutcastStatsTask statsTask = new ShoutcastStatsTask(new MetadataTask.Callback() {
							@Override
							public void onComplete(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						});
						pendingTask = statsTask;
						statsTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}
				pendingTrackItem = item;
				// Asset and remote tracks share one callback that hands the result to
				// showTrackInfo.
				MetadataTask.Callback metadataCallback = new MetadataTask.Callback() {
					@Override
					public void onComplete(TrackMetadata metadata) {
						showTrackInfo(item, metadata);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
					pendingTask = assetTask;
					try {
						String uri = item.uri;
						String assetFolder = playlist.folder;
						// The asset path joins the playlist folder and the uri, for example folder
						// audio and uri a.mp3 give audio/a.mp3; a null or empty folder uses the
						// uri alone.
						String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
						// openFd throws IOException for a missing asset or one stored compressed;
						// the catch then shows the dialog with the title only.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				// Tracks that are not assets are read from their uri by StreamMetadataTask.
				StreamMetadataTask streamTask = new StreamMetadataTask(metadataCallback);
				pendingTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending track there is nothing to look up, so the progress dialog is
			// removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the saved shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Off is checked unless the saved mode is one track or all tracks.
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatModeOrDefault()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The track comes from the pending fields; a denial or an empty result array does nothing.
		switch (requestCode) {
		case PERMISSION_REQUEST_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Reset the pending permission request
		pendingPermissionRequest = -1;
		// Cleared whatever the result, so a later grant cannot reuse an old track.
		pendingPermissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, an expanded one is expanded again and a saved one is
		// reloaded if it is less than a day old.
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus status = Audio23451_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the configuration change; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending lookup item is saved so a recreated activity knows a lookup was running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// Keys here must match the ones onCreate reads, including the spelling LastBad7Html.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is open; otherwise the last value is
		// not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is refreshed here rather than in onCreate.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with the start action unless a bind is done or in progress; the connection
		// callback does the rest.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.cyrevik.shuraim.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.cyrevik.shuraim.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binding leads to the disk audit in its connection callback.
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created once per start and released in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.shuraim.broadcast.STATE_CHANGED");
			filter.addAction("com.cyrevik.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cyrevik.shuraim.broadcast.POSITION_CHANGED");
			filter.addAction("com.cyrevik.shuraim.broadcast.TRACK_CHANGED");
			filter.addAction("com.cyrevik.shuraim.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cyrevik.shuraim.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.cyrevik.shuraim.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Results from the manager service for this activity's playlist actions.
			IntentFilter filter = new IntentFilter("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// The service may not be connected yet, so this can show the idle state until
		// onServiceConnected refreshes it.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist not yet saved is written through the manager before the activity
		// leaves the screen.
		if (playlistExpandable && !Audio23451_PlaylistManager.isSaved(this)) {
			savePlaylistToFile();
		}
		// Stops the disk audit so it does not finish against an unbound cache service.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is released too.
		if (audioServiceBound || audioServiceBinding) {
			// Unbinding also covers a bind that has not connected yet.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// onStart binds the cache service each time, so it is released whether or not it has
		// connected yet.
		unbindService(cacheServiceConnection);
		// The flag is reset so the next onStart binds again.
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared so the next start looks these views up again.
		trackTitleView = null;
		seekBar = null;
		// A spinner is not carried into the next start.
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 keeps the current background; the text colour is applied either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		// Called by the base class to set this activity's layout.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Ringtone results arrive here; neither action changes the UI.
			String action = intent.getAction();
			if (!"com.cyrevik.shuraim.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.cyrevik.shuraim.SetRingtoneService.ERROR".equals(action);
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// For a loaded playlist, followService is worked out from the old playlist before it
			// is replaced. The saved modes override the loaded ones, then the service is synced,
			// the list, indicators and controls are refreshed, and the playlist is written back
			// through the manager.
			if ("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Follow the service only if it has no other playlist
				boolean followService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Restore the modes each time the playlist is set
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist loadedPlaylist = Audio23451_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may leave the service alone when it holds a different
					// playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					savePlaylistToFile();
					// The service also takes this object when it had no playlist or the same one.
					if (followService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			} else if ("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt by expansion.
				startPlaylistExpand();
			} else if ("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, but without saving, since the expansion
				// request already asked the manager to save; the spinner is hidden afterwards.
				boolean followService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
				Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();
				Playlist expandedPlaylist = Audio23451_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIndicators();
					if (followService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.cyrevik.shuraim.Audio23451.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name, and an unknown name makes valueOf
				// throw; only an expanding error hides the spinner.
				String status = intent.getStringExtra("com.cyrevik.shuraim.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receiver for the local broadcast messages sent by the audio player service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped while the service holds another playlist.
			if (!isCurrentPlaylistPlaying()) {
				// Ignore service updates for different playlists
				return;
			}
			// The state extra holds an AudioService.State name, and the list redraws after each
			// state change.
			if ("com.cyrevik.shuraim.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.cyrevik.shuraim.extra.STATE");
				intent.getIntExtra("com.cyrevik.shuraim.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
				// Preparing shows the pause button, stops blinking and zeroes the time.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets the bar and buttons and blanks a real title, keeping the
				// placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and blinks the time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.cyrevik.shuraim.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the current playback time in the UI
				if (seekBar != null) {
					// Position pushes update the bar and time without polling; they are skipped
					// until the seek bar is looked up.
					int position = intent.getIntExtra("com.cyrevik.shuraim.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.cyrevik.shuraim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text shows the placeholder; a new text while the service is stopped and
				// a real title is shown blanks the title instead.
				String nowPlaying = intent.getStringExtra("com.cyrevik.shuraim.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitleText(nowPlaying);
			} else if ("com.cyrevik.shuraim.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title.
				String errorMessage = intent.getStringExtra("com.cyrevik.shuraim.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}

	}

	/**
	 * Checks each playlist track's cache entry against the files on disk on a worker thread, and
	 * with a service bound, also syncs playing status and restarts queued downloads; it reads all
	 * state through parent and redraws the list if anything changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio23451 parent;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean needItemRefresh = false;
			// Needs both a playlist and a cache service; otherwise it reports no change.
			if (parent.playlist != null && parent.audioCacheService != null) {
				// Get the storage mounted status
				String storageState = Environment.getExternalStorageState();
				// A read-only mount still lets existing files be found.
				boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(storageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);

				// Get the connected status
				boolean connected = ConnectivityUtil.isConnected();

				// With the audio service bound, the playing status is synced as well.
				if (parent.audioService != null) {
					boolean thisPlaylistPlaying = parent.playlist.isSameAs(parent.audioService.getPlaylist());

					// Get the active track
					AudioItem playerItem;
					// For another playlist an empty item is used, so no track here counts as
					// playing.
					if (thisPlaylistPlaying) {
						playerItem = parent.audioService.getCurrentItem();
					} else {
						playerItem = AudioItem.empty();
					}

					int size = parent.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = parent.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							boolean thisTrackPlaying;
							// Tracks match by normalized uri, ignoring case.
							if (playerItem != null && playlistItem.uri != null && playerItem.uri != null) {
								thisTrackPlaying = AudioItem.normalizeUri(playlistItem.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(playerItem.uri));
							} else {
								thisTrackPlaying = false;
							}

							// Adjust the cached items to reflect the current file system
							if (parent.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = parent.audioCacheService.getItem(uri);
								// An entry marked downloaded whose file is gone loses the flag; a
								// DOWNLOADED status without the flag gets the flag if the file
								// exists, or otherwise goes back to NONE.
								if (cacheItem.downloaded) {
									if (!(externalStorageMounted && parent.isCachedFileAvailable(cacheItem.fileName))) {
										parent.audioCacheService.setDownloaded(uri, false);
										needItemRefresh = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (externalStorageMounted && parent.isCachedFileAvailable(cacheItem.fileName)) {
										parent.audioCacheService.setDownloaded(uri, true);
									} else {
										parent.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									needItemRefresh = true;
								}

								// The status as read before the updates above decides the next two
								// cases.
								CacheItem.Status currentState = cacheItem.status;
								// A queued entry is downloaded again when the device is online and
								// the track can be cached and is not a live stream.
								if (connected && currentState == CacheItem.Status.QUEUED) {
									// Restart the queued download
									if (playlistItem.isCacheable() && !playlistItem.trackType.isLiveStream()) {
										parent.audioCacheService.downloadFile(playlistItem.uri);
									}
								} else if ((currentState == CacheItem.Status.PLAYING || currentState == CacheItem.Status.STREAMING)
										&& (!thisPlaylistPlaying || !thisTrackPlaying)) {
									// This item is no longer playing
									parent.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									// A playing or streaming entry for a track not currently
									// playing here is marked stopped.
									needItemRefresh = true;
								}
							}

							// Sync the active item in the audio service player with the cache
							if (thisPlaylistPlaying && thisTrackPlaying) {
								// The current track's entry mirrors the service: streaming,
								// playing or paused; any other state leaves the entry as it is.
								CacheItem.Status playingStatus;
								if (parent.audioService.isPlaying()) {
									if (parent.audioService.isStreaming()) {
										playingStatus = CacheItem.Status.STREAMING;
									} else {
										playingStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!parent.audioService.isPaused()) {
										continue;
									}
									playingStatus = CacheItem.Status.PAUSED;
								}
								parent.audioCacheService.setStatus(uri, playingStatus);
								needItemRefresh = true;
							}
						}
					}
				} else {
					// This is just a cache audit (no service association)
					int size = parent.playlist.size();
					// Without a service only the file checks run: a downloaded entry with its file
					// present, or an entry that is neither downloaded nor DOWNLOADED, is left
					// alone.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem playlistItem = parent.playlist.getItem(i);
						if (playlistItem != null) {
							String uri = playlistItem.uri;
							if (parent.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = parent.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									if (externalStorageMounted && parent.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									parent.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (externalStorageMounted && parent.isCachedFileAvailable(cacheItem.fileName)) {
										parent.audioCacheService.setDownloaded(uri, true);
									} else {
										parent.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								needItemRefresh = true;
							}
						}
					}
				}
			}
			// Returned boxed, since the task's result type is Object.
			return new Boolean(needItemRefresh);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object returnValue) {
			Boolean refresh = (Boolean) returnValue;
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && refresh && parent.recyclerView != null) {
				RecyclerView.Adapter adapter = parent.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
