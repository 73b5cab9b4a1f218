// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.runner.lifecycle;

public final class ApplicationLifecycleMonitorRegistry {

	private static ApplicationLifecycleMonitor monitor;

	public static void registerInstance(ApplicationLifecycleMonitor instance) {
		monitor = instance;
	}
}
