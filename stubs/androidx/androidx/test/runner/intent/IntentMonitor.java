// Test-scope stand-in for androidx.test's monitor library (an aar on a registry not reached here):
// the members Robolectric calls.
package androidx.test.runner.intent;

/**
 * No members here; the real interface adds and removes intent callbacks.
 */
public interface IntentMonitor {
}
