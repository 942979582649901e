/*
 * Checks setting a list row as the default notification or alarm sound from its context menu.
 * start() gives a device with mounted storage on which writing settings is not yet allowed, opens
 * the screen, and records the ringtone service's success and error broadcasts. The first test
 * walks the full path: the dialog, the write-settings screen and the storage prompt. It then
 * compares the media store entry's title, kind flag, folder and bytes with the source file. The
 * second test checks that a refused permission, a live stream and a failed download each leave the
 * default sound unchanged.
 */
package com.mellatia.khoirumam;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	private static final String P = "com.mellatia.khoirumam.SetRingtoneService.";
	private final List<String> heard = new ArrayList<>();
	private Application app;
	private Audio602238 a;

	/** A device with storage mounted whose user has not yet let the app write settings. */
	private void start() throws Exception {
		app = Host.boot();
		Host.serve();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MODE_DEFAULT leaves write-settings not yet allowed, so the first choice must go through
		// the settings screen.
		writeSettings(AppOpsManager.MODE_DEFAULT);
		a = Host.launch();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				heard.add(i.getAction());
			}
		}, filter);
	}

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/** The row's context-menu entry: group 1-3 is the kind, the item id the row. */
	private void choose(int group, int row) throws Exception {
		// In these tests group 2 sets the notification sound and group 3 the alarm sound.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		a.onContextItemSelected(item);
		Host.pump();
	}

	/** The user answers the storage permission request. */
	private void storage(boolean grant) throws Exception {
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		if (grant) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
		}
		// 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grant ? 0 : -1});
		Host.pump();
	}

	private Uri current(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	@Test
	public void setsTheTrackAsTheDefaultSound() throws Exception {
		start();
		choose(2, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.pump();
		ShadowActivity.IntentForResult screen = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
		assertEquals(50, screen.requestCode);
		// Allows the op before the result is delivered, as if the user had allowed it on that
		// screen. Result code 0 is RESULT_CANCELED, yet the test expects the flow to continue.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(screen.intent, 0, null);
		storage(true);
		assertEquals(List.of(P + "RINGTONE_SET"), heard);
		assertCopy(current(TYPE_NOTIFICATION), "Morning Tone", "is_notification", "Notifications",
				"src/main/assets/track1.wav");

		// Both permissions are held by now, so choosing row 2 as the alarm needs no dialog or
		// prompt; its file is downloaded from the server.
		choose(3, 2);
		assertEquals(2, heard.size());
		assertCopy(current(TYPE_ALARM), "Remote Song", "is_alarm", "Alarms", "src/test/server/track3.mp3");
	}

	private void assertCopy(Uri uri, String title, String flag, String folder, String source) throws Exception {
		// The flag column must read "1" and relative_path must name the kind's folder, and the
		// copied bytes must equal the source file.
		try (Cursor c = app.getContentResolver().query(uri, new String[]{"title", flag, "relative_path"}, null, null, null);
				InputStream copy = app.getContentResolver().openInputStream(uri)) {
			c.moveToFirst();
			assertEquals(List.of(title, "1", folder), List.of(c.getString(0), c.getString(1), c.getString(2)));
			assertArrayEquals(Files.readAllBytes(Paths.get(source)), copy.readAllBytes());
		}
	}

	@Test
	public void leavesTheSettingOnRefusalOrFailure() throws Exception {
		start();
		// Write-settings is allowed from the start, so only the storage prompt decides the first
		// choice.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		Uri before = current(TYPE_NOTIFICATION);
		choose(2, 0);
		// With storage refused, nothing reaches the service and no broadcast is heard.
		storage(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Row 3 is a live stream, so only a toast naming the sound kind appears and the service is
		// not asked.
		choose(2, 3);
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), heard);

		// The track's path now answers 404, so the download fails; the service sends ERROR and the
		// default sound stays as it was.
		Host.pages.put("/track3.mp3", null);
		choose(2, 2);
		assertEquals(List.of(P + "ERROR"), heard);
		assertEquals(before, current(TYPE_NOTIFICATION));
	}
}
