/*
 * Runs the main menu update_app against an Update folder written on the FTP server. The folder
 * holds a version text file and a file that is not an APK. A version equal to
 * DBAndroidActivity.Ver gives the no-update message, and no APK ever reaches the card. A newer
 * version gives the error message: the APK is not left on the card, no activity is started, and
 * UpdateApp stays false.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandIns;

/** Main menu update_app, GazovikAndroid.txt's version against Ver, GazovikAndroid.apk. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
	private ActivityController<DBAndroidActivity> c;

	@After
	public void close() {
		if (c != null)
			c.pause().stop().destroy();
	}

	/** The stand-in publishes version (and an apk not signed as this app); the update's message. */
	private String update(String version) throws Exception {
		AppHost.inspector();
		File folder = new File(StandIns.ftpHome(), "Update");
		// The version is written as one UTF-8 line ending in a newline.
		Files.write(new File(folder, "GazovikAndroid.txt").toPath(), (version + "\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, "GazovikAndroid.apk").toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
		c = AppHost.startMain();
		shadowOf(c.get()).clickMenuItem(R.id.update_app);
		// idle() lets the update's posted work finish before the dialog message is read.
		AppHost.idle();
		return AppHost.dialogMessage();
	}

	@Test
	public void sameVersionIsNoUpdate() throws Exception {
		String message = update(DBAndroidActivity.Ver);
		assertEquals(c.get().getString(R.string.mess_update_app_no), message);
		assertFalse(new File(AppHost.GAZOVIK, "GazovikAndroid.apk").exists());
	}

	@Test
	public void newerVersionWithAnotherSignerIsRefusedAndDeleted() throws Exception {
		// "2.11" must compare as newer than Ver for the APK to be fetched at all.
		String message = update("2.11");
		assertEquals(c.get().getString(R.string.mess_update_app_error), message);
		assertFalse(new File(AppHost.GAZOVIK, "GazovikAndroid.apk").exists());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
		assertFalse(DBAndroidActivity.UpdateApp);
	}
}
