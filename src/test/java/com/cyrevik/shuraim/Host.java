package com.cyrevik.shuraim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part under Robolectric: creates each service the app starts or binds, hands its binder
 * to bindService, delivers every started intent to it (an IntentService's work included), runs
 * AsyncTask work in place and gives every media source a 3-minute track.
 */
final class Host {

	/**
	 * The length every media source reports: 180000 ms, which the screen shows as 3:00.
	 */
	static final int TRACK_MILLIS = 180000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final List<Intent> bindOnlyIntents = new ArrayList<>();
	/**
	 * Kept by identity, not equals: two equal but distinct intents are both delivered, while one
	 * object listed twice is delivered once.
	 */
	private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Grows by one for each onStartCommand, as start ids do on a device.
	 */
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// AsyncTask work runs on the calling thread, so idling a looper also finishes the tasks
		// posted there.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Drops the current playlist that an earlier test left behind, so each test loads its own.
		Audio23451_PlaylistManager.setCurrentPlaylist(null);
		// START and the cache service are only bound by the app; PLAY is also started, so its
		// intents are delivered.
		bind(new Intent("com.cyrevik.shuraim.audio.action.START", null, app, AudioService.class), true);
		bind(new Intent("com.cyrevik.shuraim.audio.action.PLAY", null, app, AudioService.class), false);
		bind(new Intent(app, AudioCacheService.class), true);
	}

	/**
	 * Hands the service's binder to bindService calls with this intent. Robolectric also lists a
	 * bound intent as started: one that the app only binds is not delivered.
	 */
	private void bind(Intent intent, boolean bindOnly) {
		Class<? extends Service> type = service(intent.getComponent());
		// The binder comes from the one instance service(type) keeps, so bound and started calls
		// reach the same object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(null));
		if (bindOnly) {
			bindOnlyIntents.add(intent);
		}
	}

	<T extends Service> T service(Class<T> type) {
		// One instance per class, created on first use and kept for the rest of the test.
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return type.cast(service);
	}

	/**
	 * Starts the launcher screen and lets it load its playlist.
	 */
	ActivityController<Audio23451> start(Intent intent) {
		// setup() takes the screen through create, start and resume; the pump then runs the
		// playlist load it starts.
		ActivityController<Audio23451> controller = Robolectric.buildActivity(Audio23451.class, intent).setup();
		pump();
		return controller;
	}

	/**
	 * The view of a track list row, once the screen is laid out.
	 */
	static View row(Audio23451 activity, int index) {
		View root = activity.getWindow().getDecorView();
		// Measuring and laying out the root at its current size makes the list create its row
		// views before getChildAt is called.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		ListView list = (ListView) activity.recyclerView.getChildAt(0);
		// getChildAt counts only the rows on screen, so the index is shifted by the first visible
		// position.
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	/**
	 * Records the local broadcasts with these actions.
	 */
	List<Intent> record(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// A broadcast that carries CATEGORY_DEFAULT matches only a filter that lists that category
		// as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Saves the screen's playlist file with these tracks, as the playlist manager would.
	 */
	void savePlaylist(String[] files, String[] types) throws IOException {
		String[] titles = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// Titles are "Track 1", "Track 2" and so on, used for both of the builder's name
			// arrays.
			titles[i] = "Track " + (i + 1);
		}
		Playlist.Builder builder = new Playlist.Builder(Audio23451.PLAYLIST_ID, "");
		Playlist playlist = builder.addTracks(files, titles, titles, types).build();
		try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio23451_playlist.json", Context.MODE_PRIVATE))) {
			new Playlist.Serializer(playlist).write(out);
		}
	}

	/**
	 * Serves the body at the path from this machine, with the content type; returns the server's
	 * base url.
	 */
	static String serve(String path, String contentType, byte[] body) throws IOException {
		// Port 0 lets the system pick a free port; a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", contentType);
			// The body's length is sent as Content-Length, so it must match the bytes written
			// after it.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Runs the main looper and delivers started intents until nothing is left to do. As on a
	 * device, each service's onStartCommand runs before the IntentService workers take their
	 * queued intents.
	 */
	void pump() {
		while (true) {
			// The main looper runs first, so that anything it posts to start services is listed
			// before the loop below.
			shadowOf(Looper.getMainLooper()).idle();
			List<Looper> workers = new ArrayList<>();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				boolean bindOnly = bindOnlyIntents.stream().anyMatch(intent::filterEquals);
				// The same intent started and bound is listed twice
				if (delivered.add(intent) && !bindOnly) {
					workers.add(startCommand(intent));
				}
			}
			// Ends only after a round that delivers nothing new; a worker's work may start further
			// services.
			if (workers.isEmpty()) {
				return;
			}
			for (Looper worker : workers) {
				// startCommand returns null for a service that is not an IntentService.
				if (worker != null) {
					shadowOf(worker).idle();
				}
			}
		}
	}

	void deliver(Intent intent) {
		Looper worker = startCommand(intent);
		if (worker != null) {
			shadowOf(worker).idle();
		}
	}

	/**
	 * Calls the service's onStartCommand; returns the worker looper of an IntentService.
	 */
	private Looper startCommand(Intent intent) {
		Service service = service(service(intent.getComponent()));
		service.onStartCommand(intent, 0, ++startId);
		// The worker looper is read by reflection from IntentService's own field.
		return service instanceof IntentService ? ReflectionHelpers.getField(service, "mServiceLooper") : null;
	}

	private static Class<? extends Service> service(ComponentName component) {
		try {
			return Class.forName(component.getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			// A started component that is not a class on the test classpath fails the test at
			// once.
			throw new IllegalStateException(e);
		}
	}
}
