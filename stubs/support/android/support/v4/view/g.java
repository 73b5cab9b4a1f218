// Stand-in for the support library's MenuItemCompat under the name the app calls: b(item) shows an
// indeterminate progress as the item's action view, a(item) clears it.
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public class g {

	public static void b(MenuItem item) {
		ProgressBar progressBar = new ProgressBar(ActivityThread.currentApplication());
		progressBar.setIndeterminate(true);
		item.setActionView(progressBar);
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
