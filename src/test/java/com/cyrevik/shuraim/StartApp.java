/*
 * Launches Audio23451 under Robolectric on a 360x640 dp screen with native graphics, after
 * creating a Host and before pumping it. It prints the activity title, each playlist row's title
 * and state, and the player controls' texts and play/pause visibility. Then it draws the window's
 * decor view into a bitmap and saves it as a PNG.
 */
package com.cyrevik.shuraim;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, with the host's part played by Host: prints the screen and
 * writes it to target/screen.png. Not part of the test run; the README names its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Audio23451 activity = Robolectric.buildActivity(Audio23451.class).setup().get();
		host.pump();
		System.out.println("Title: " + activity.getTitle());
		for (int i = 0; i < activity.recyclerView.getAdapter().getItemCount(); i++) {
			View row = Host.row(activity, i);
			System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.row_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.row_state)).getText());
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("Controls: " + text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current)
				+ " / " + text(activity, R.id.time_total) + " | play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause));
		// The bitmap matches the decor view's laid-out size, and NATIVE graphics mode makes draw
		// render real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target does not exist; try-with-resources closes the stream
		// even when compress fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality value of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
		// Runs any tasks still queued on the main looper before the test returns.
		shadowOf(activity.getMainLooper()).idle();
	}

	private static CharSequence text(Audio23451 activity, int id) {
		// A missing id makes findViewById return null, so getText throws a NullPointerException.
		return ((TextView) activity.findViewById(id)).getText();
	}

	private static String shown(Audio23451 activity, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both print "hidden".
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
