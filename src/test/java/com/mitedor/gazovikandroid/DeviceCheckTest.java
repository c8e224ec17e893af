/*
 * Starts the main screen on a device its base does not list. It checks for the illegal-copy
 * message with the device ID appended, no operator and a disabled search. It also checks that none
 * of the three operators in the local base file carries the device ID. Confirming the message
 * finishes the screen.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A device the base does not know is an illegal copy; the server registers none. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {
	@Test
	public void unknownDeviceGetsIllegalCopyWithItsIdAndNoOperator() throws Exception {
		// Sets up the device, then the base files, before the first start.
		AppHost.device();
		AppHost.baseFiles();
		ActivityController<DBAndroidActivity> c = AppHost.startMain();
		DBAndroidActivity a = c.get();
		// The device ID is appended directly after the message text.
		assertEquals(a.getString(R.string.error_illegal_copy) + AppHost.deviceId(), AppHost.dialogMessage());
		assertEquals(0, DBAndroidActivity.IDOperator);
		assertFalse(a.findViewById(R.id.btnSearch).isEnabled());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppHost.GAZOVIK, "balti-gaz.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor operators = db.rawQuery("select ID from AndroidOperators", null);
		// Exactly three operators exist, and the loop below checks that none of them is this
		// device.
		assertEquals(3, operators.getCount());
		while (operators.moveToNext())
			assertFalse(AppHost.deviceId().equals(operators.getString(0)));
		operators.close();
		db.close();
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// Answering the message is what closes the screen.
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
	}
}
