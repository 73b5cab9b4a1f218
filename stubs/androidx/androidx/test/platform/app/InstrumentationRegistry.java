// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.platform.app;

import android.app.Instrumentation;
import android.os.Bundle;

public final class InstrumentationRegistry {

	private static Instrumentation instrumentation;

	public static void registerInstance(Instrumentation instance, Bundle args) {
		instrumentation = instance;
	}

	/**
	 * Null until registered here; the real registry throws IllegalStateException instead.
	 */
	public static Instrumentation getInstrumentation() {
		return instrumentation;
	}
}
