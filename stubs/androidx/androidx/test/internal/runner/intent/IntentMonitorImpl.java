// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.internal.runner.intent;

import android.content.Intent;

import androidx.test.runner.intent.IntentMonitor;

public final class IntentMonitorImpl implements IntentMonitor {

	/**
	 * Does nothing here; the real monitor hands the intent to its registered callbacks.
	 */
	public void signalIntent(Intent intent) {
	}
}
