// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.runner.lifecycle;

public final class ActivityLifecycleMonitorRegistry {

	private static ActivityLifecycleMonitor monitor;

	public static void registerInstance(ActivityLifecycleMonitor instance) {
		monitor = instance;
	}
}
