// Stand-in for the support library's LocalBroadcastManager (not served by Maven Central): broadcasts
// within this process, delivered on the main thread to the receivers whose filter matches.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {

	private static LocalBroadcastManager instance;

	private final Context appContext;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<Object[]> registrations = new ArrayList<>();

	private LocalBroadcastManager(Context context) {
		appContext = context;
	}

	public static synchronized LocalBroadcastManager getInstance(Context context) {
		// A new instance replaces the old one whenever the application context differs, whereas
		// the support library creates its instance once and keeps it.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new LocalBroadcastManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		registrations.add(new Object[]{receiver, filter});
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		for (int i = registrations.size() - 1; i >= 0; i--) {
			if (registrations.get(i)[0] == receiver) {
				registrations.remove(i);
			}
		}
	}

	/**
	 * Queues the intent for every matching receiver; returns whether any matched.
	 */
	public boolean sendBroadcast(final Intent intent) {
		final List<BroadcastReceiver> targets = new ArrayList<>();
		synchronized (this) {
			for (Object[] registration : registrations) {
				IntentFilter filter = (IntentFilter) registration[1];
				if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
						intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
					targets.add((BroadcastReceiver) registration[0]);
				}
			}
		}
		for (final BroadcastReceiver receiver : targets) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (LocalBroadcastManager.this) {
						boolean registered = false;
						for (Object[] registration : registrations) {
							registered |= registration[0] == receiver;
						}
						if (!registered) {
							return;
						}
					}
					receiver.onReceive(appContext, intent);
				}
			});
		}
		return !targets.isEmpty();
	}
}
