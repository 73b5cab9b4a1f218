/*
 * Covers setting a track as a ringtone, notification or alarm sound from the track context menu,
 * including the write-settings and storage permission steps. setUp mounts external storage and
 * starts the screen. select builds a context item from a group and position and pumps, so the work
 * it starts runs to completion. defaultSound reads back RingtoneManager's current default for a
 * type as a byte count, or -1 when none is set, and the assertions compare those results.
 */
package com.cyrevik.shuraim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

	/**
	 * The same array is granted to the shadow application and passed as the permissions result, so
	 * both views of the permission agree.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private Host host;
	private Audio23451 activity;

	@Before
	public void setUp() {
		host = new Host();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = host.start(new Intent(host.app, Audio23451.class)).get();
	}

	private void select(int group, int position) {
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.pump();
	}

	private void setWriteSettings(int mode) {
		// Sets the write-settings app op for this app's uid and package: ERRORED makes the screen
		// send the user to the settings page, and ALLOWED lets it go on.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	/**
	 * The size of the default sound of that type, or -1 when there is none.
	 */
	private long defaultSound(int type) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		if (uri == null) {
			return -1;
		}
		try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes().length;
		}
	}

	@Test
	public void bundledTrackBecomesTheRingtoneAfterBothPermissions() throws Exception {
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		select(1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		// Taken from startActivityForResult, so it can be handed back through receiveResult below.
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// Switched to allowed before the result arrives, so the screen sees access granted when it
		// handles the result.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

		// After write access, the screen asks for storage permission under
		// PERMISSION_REQUEST_RINGTONE; granting it takes both the shadow grant and the explicit
		// result call.
		assertEquals(Audio23451.PERMISSION_REQUEST_RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(host.app).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(Audio23451.PERMISSION_REQUEST_RINGTONE, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
		host.pump();

		assertEquals(4044, defaultSound(RingtoneManager.TYPE_RINGTONE));
		// Only the ringtone was set; the alarm sound is still unset.
		assertEquals(-1, defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void deniedStoragePermissionSetsNothing() throws Exception {
		select(3, 0);
		// The denied result means no alarm sound gets written.
		activity.onRequestPermissionsResult(Audio23451.PERMISSION_REQUEST_ALARM_SOUND, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
		host.pump();

		assertEquals(Audio23451.PERMISSION_REQUEST_ALARM_SOUND, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(-1, defaultSound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void refusalsShowTheirToastsAndAlarmAndNotificationStillWork() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		select(1, 3);
		assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

		// A phone type of none makes the ringtone selection fail with its toast, while the
		// notification and alarm selections after it still succeed.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertEquals("This device cannot take a ringtone", ShadowToast.getTextOfLatestToast());
		select(2, 0);
		select(3, 1);
		assertEquals(4044, defaultSound(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(4044, defaultSound(RingtoneManager.TYPE_ALARM));
		assertEquals(-1, defaultSound(RingtoneManager.TYPE_RINGTONE));

		// Without mounted external storage, the alarm selection ends with a toast instead of
		// setting a sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
	}
}
