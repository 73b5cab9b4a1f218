// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.runner.intent;

public final class IntentStubberRegistry {

	private static IntentStubber stubber;

	public static IntentStubber getInstance() {
		return stubber;
	}

	/**
	 * Always false here, since nothing sets stubber; the real registry takes one through load.
	 */
	public static boolean isLoaded() {
		return stubber != null;
	}
}
