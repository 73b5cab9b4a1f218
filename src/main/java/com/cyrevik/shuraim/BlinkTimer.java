package com.cyrevik.shuraim;

import android.os.Handler;

/**
 * Runs a tick repeatedly at a fixed interval on the main thread while started; the owner posts
 * the task to start it and removes it to stop.
 */
public class BlinkTimer {

	/**
	 * Bound to the looper of the thread that constructs it, so construct this on the main thread.
	 */
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean started;
	final Runnable task;

	public BlinkTimer(final Runnable tick) {
		task = new Runnable() {
			@Override
			public void run() {
				tick.run();
				// Once started is cleared, a pending tick still runs one last time but does not
				// reschedule.
				if (started) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
