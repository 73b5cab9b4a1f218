// Stand-in for the support library's ContextCompat (not served by Maven Central): the members this
// app calls, handed on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

	public static void startForegroundService(Context context, Intent intent) {
		// Needs API 26 here; the real one calls startService below that level.
		context.startForegroundService(intent);
	}
}
