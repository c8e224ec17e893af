/*
 * Robolectric tests for the report list, which shows one row per day of the worker's meter
 * readings since the closing date. Readings are put into the local base with dates counted from
 * the closing date of the period marked as calculation and closing. The report is opened from the
 * main menu, and the first row's date and reading count are checked. A second test turns the
 * screen while the days load.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListReportTest {
	/**
	 * Dates the reading by adding the SQLite modifier in sinceClosing to ClosingDate. It inserts
	 * one row per closing period that has both IsCalculation and IsClosing set, and none if no
	 * period has them.
	 */
	private static void reading(int counter, String sinceClosing, int type) {
		AppHost.local("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, Quantity, "
				+ "IDIndicationType, IDOperator, Exported) select ?, datetime(ClosingDate, ?), 1, 1, ?, 101, 1 "
				+ "from AndroidClosingPeriods where IsCalculation<>0 and IsClosing<>0", counter, sinceClosing, type);
	}

	@Test
	public void oneRowPerDaySinceTheClosingDateCountsEachCounterOnce() throws Exception {
		AppHost.inspector();
		// Clears worker 101's readings so that only the rows below are counted.
		AppHost.local("delete from AndroidCounterIndications where IDOperator = 101");
		reading(503, "+10 hours", 13);
		// Counter 503 read twice on the same day; the count must treat it as one counter.
		reading(503, "+11 hours", 15); // the same counter again that day
		reading(504, "+12 hours", 14);
		reading(505, "+12 hours", 11); // a forecast is no reading
		reading(502, "-1 day", 13); // before the closing date
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		shadowOf(main.get()).clickMenuItem(R.id.report);
		ActivityController<ListReport> report = Robolectric
				.buildActivity(ListReport.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		// The report's days load in the background, so the test waits until the adapter is set.
		AppHost.until(() -> report.get().getListAdapter() != null);
		ListView list = report.get().getListView();
		// The 10 to 12 hour offsets all fall on the closing day, and the one-day-back row is left
		// out, so there is one row.
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The row's day is the closing day, which starts with "01.".
		assertTrue(((TextView) row.findViewById(R.id.DateReport)).getText().toString().startsWith("01."));
		// Counters 503 and 504; the forecast for 505 and the row dated before closing are not
		// counted.
		assertEquals("2", ((TextView) row.findViewById(R.id.IndicationsCountReport)).getText().toString());
		report.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void turningTheScreenWhileTheDaysLoadClosesTheOldProgressDialog() throws Exception {
		AppHost.turnWhileLoading(R.id.report, ListReport.class);
	}
}
