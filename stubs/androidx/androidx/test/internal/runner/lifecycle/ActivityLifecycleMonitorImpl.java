// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.internal.runner.lifecycle;

import android.app.Activity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.Stage;

public final class ActivityLifecycleMonitorImpl implements ActivityLifecycleMonitor {

	/**
	 * Does nothing here; the real monitor records the stage and tells its callbacks.
	 */
	public void signalLifecycleChange(Stage stage, Activity activity) {
	}
}
