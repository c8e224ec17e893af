/*
 * Moves the server's current closing date a month ahead and checks that the main screen reports a
 * closed month and hides both search buttons. It then moves the date back and checks that a resume
 * the same day still shows the closed state. Only a last-asked date of yesterday, from 7 o'clock
 * on, brings a new query and restores the search.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandIns;

/** A server period unlike the base's closes the search; the server is asked once a day. */
@RunWith(RobolectricTestRunner.class)
public class ClosingPeriodTest {
	/**
	 * Selects the server's current calculation period row.
	 */
	private static final String CURRENT = " where IsCalculation <> 0 and IsClosing <> 0";

	@Test
	public void newServerPeriodHidesSearchAndIsAskedOnceADay() throws Exception {
		AppHost.inspector();
		// With no last-asked date, the first start queries the server.
		DBAndroidActivity.GetClosedDate = null;
		StandIns.runQuery("update ClosingPeriods set ClosingDate = datetime(ClosingDate, '+1 month')" + CURRENT);
		ActivityController<DBAndroidActivity> c = AppHost.startMain();
		DBAndroidActivity a = c.get();
		String closed = a.getString(R.string.error_base_month_close);
		assertEquals(closed, AppHost.dialogMessage());
		assertEquals(View.GONE, a.findViewById(R.id.btnSearch).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btnSearch1).getVisibility());

		// the server's period agrees again, but it is not asked again the same day
		StandIns.runQuery("update ClosingPeriods set ClosingDate = datetime(ClosingDate, '-1 month')" + CURRENT);
		c.pause().resume();
		AppHost.idle();
		assertEquals(closed, AppHost.dialogMessage());
		assertEquals(View.GONE, a.findViewById(R.id.btnSearch).getVisibility());

		// asked last yesterday: asked again from 7 o'clock on
		Calendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		DBAndroidActivity.GetClosedDate = yesterday;
		c.pause().resume();
		AppHost.idle();
		// The outcome depends on the wall clock. At 06:59 the screen stays closed, and at 07:00
		// the dialog clears and search shows again.
		boolean asked = new GregorianCalendar().get(Calendar.HOUR_OF_DAY) >= 7;
		assertEquals(asked ? "" : closed, AppHost.dialogMessage());
		assertEquals(asked ? View.VISIBLE : View.GONE, a.findViewById(R.id.btnSearch).getVisibility());
		c.pause().stop().destroy();
		// The last-asked date is static and would otherwise carry into later tests.
		DBAndroidActivity.GetClosedDate = null;
	}
}
