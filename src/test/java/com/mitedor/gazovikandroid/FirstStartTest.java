package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandIns;

/** A first start downloads export.db, the next one the base, each with its message. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
	@Test
	public void downloadsExportThenBaseAndFailsWithoutFtp() throws Exception {
		AppHost.device();
		File export = new File(AppHost.GAZOVIK, "export.db");
		File base = new File(AppHost.GAZOVIK, "balti-gaz.db");

		ActivityController<DBAndroidActivity> c = start(R.string.DownloadBaseSuccess);
		assertTrue(export.length() > 0);
		assertFalse(base.exists());
		close(c);
		assertTrue(c.get().isFinishing());

		close(start(R.string.DownloadBaseSuccess));
		assertEquals(StandIns.baseCopy().length(), base.length());
		assertFalse(new File(AppHost.GAZOVIK, "balti-gaz.tmp").exists());

		StandIns.stop();
		base.delete();
		close(start(R.string.DownloadBaseInsuccess));
		assertFalse(base.exists());
		StandIns.start(AppHost.SERVER);
	}

	/** Starts the app and waits for the download's message. */
	private static ActivityController<DBAndroidActivity> start(int message) throws Exception {
		ActivityController<DBAndroidActivity> c = Robolectric.buildActivity(DBAndroidActivity.class).setup();
		String expected = c.get().getString(message);
		// The download runs in the background, so the helper waits until the dialog shows the
		// expected text.
		AppHost.until(() -> AppHost.dialogMessage().equals(expected));
		return c;
	}

	/** The user answers the message, which closes the screen. */
	private static void close(ActivityController<DBAndroidActivity> c) {
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		c.pause().stop().destroy();
	}

	@Test
	public void noBaseWithAutoloadOffOpensTheScreenWithoutDownload() throws Exception {
		AppHost.device();
		AppHost.baseFiles();
		File base = new File(AppHost.GAZOVIK, "balti-gaz.db");
		base.delete();
		// A null static base makes the start behave like a new process.
		DBAndroidActivity.db = null; // a fresh process
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_autoloaddb", false).commit();
		ActivityController<DBAndroidActivity> c = Robolectric.buildActivity(DBAndroidActivity.class).setup();
		AppHost.idle();
		// No dialog appears and no download starts.
		assertEquals("", AppHost.dialogMessage());
		assertFalse(base.exists());
		c.pause().stop().destroy();
	}
}
