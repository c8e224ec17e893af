/*
 * Sets an old local closing date so the main screen starts with a closed month. The test imports
 * the base through the menu and checks the result. The reopened base must hold the first of the
 * current month as closing date, in one row, with search visible again.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Main menu import_db, balti-gaz.zip from the FTP stand-in replaces the local base. */
@RunWith(RobolectricTestRunner.class)
public class ImportDbTest {
	private ActivityController<DBAndroidActivity> c;

	@After
	public void close() {
		if (c != null)
			c.pause().stop().destroy();
	}

	@Test
	public void importedBaseIsReopenedWithTheCurrentClosingDate() throws Exception {
		AppHost.inspector();
		// A 2020 closing date differs from the server's current one, so the month shows as closed.
		AppHost.local("update AndroidClosingPeriods set ClosingDate = '2020-01-01 00:00:00' where IsCalculation <> 0");
		DBAndroidActivity.GetClosedDate = null;
		c = AppHost.startMain();
		DBAndroidActivity a = c.get();
		assertEquals(a.getString(R.string.error_base_month_close), AppHost.dialogMessage());
		shadowOf(a).clickMenuItem(R.id.import_db);
		// Confirms the import question, then waits for the background download's success message.
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		String ok = a.getString(R.string.mess_import_db_ok);
		AppHost.until(() -> AppHost.dialogMessage().equals(ok));
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		// The expected date is the first of this month at midnight. Any day of the month formats
		// to "yyyy-MM-01 00:00:00".
		String closing = new SimpleDateFormat("yyyy-MM-01 00:00:00").format(month.getTime());
		assertEquals(closing, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DBAndroidActivity.ClosingDate));
		assertEquals(1, AppHost.localCount("from AndroidClosingPeriods where ClosingDate = '" + closing + "'"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnSearch).getVisibility());
	}
}
