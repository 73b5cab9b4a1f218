// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.internal.runner.lifecycle;

import android.app.Application;

import androidx.test.runner.lifecycle.ApplicationLifecycleMonitor;
import androidx.test.runner.lifecycle.ApplicationStage;

public final class ApplicationLifecycleMonitorImpl implements ApplicationLifecycleMonitor {

	/**
	 * Does nothing here; the real monitor tells its registered callbacks.
	 */
	public void signalLifecycleChange(Application application, ApplicationStage stage) {
	}
}
