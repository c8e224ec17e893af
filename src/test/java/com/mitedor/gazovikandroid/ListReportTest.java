package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ListReportTest {
	private static void reading(int counter, String sinceClosing, int type) {
		AppHost.local("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, Quantity, "
				+ "IDIndicationType, IDOperator, Exported) select ?, datetime(ClosingDate, ?), 1, 1, ?, 101, 1 "
				+ "from AndroidClosingPeriods where IsCalculation<>0 and IsClosing<>0", counter, sinceClosing, type);
	}

	@Test
	public void oneRowPerDaySinceTheClosingDateCountsEachCounterOnce() throws Exception {
		AppHost.inspector();
		AppHost.local("delete from AndroidCounterIndications where IDOperator = 101");
		reading(503, "+10 hours", 13);
		reading(503, "+11 hours", 15); // the same counter again that day
		reading(504, "+12 hours", 14);
		reading(505, "+12 hours", 11); // a forecast is no reading
		reading(502, "-1 day", 13); // before the closing date
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		shadowOf(main.get()).clickMenuItem(R.id.report);
		ActivityController<ListReport> report = Robolectric
				.buildActivity(ListReport.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		AppHost.until(() -> report.get().getListAdapter() != null);
		ListView list = report.get().getListView();
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.DateReport)).getText().toString().startsWith("01."));
		assertEquals("2", ((TextView) row.findViewById(R.id.IndicationsCountReport)).getText().toString());
		report.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void turningTheScreenWhileTheDaysLoadClosesTheOldProgressDialog() throws Exception {
		AppHost.inspector();
		List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor((Executor) loads::add); // the loads still running
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		shadowOf(main.get()).clickMenuItem(R.id.report);
		ActivityController<ListReport> report = Robolectric
				.buildActivity(ListReport.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		report.recreate();
		assertFalse(progress.isShowing());
		for (Runnable load : new ArrayList<Runnable>(loads))
			load.run();
		AppHost.until(() -> report.get().getListAdapter() != null);
		report.pause().stop().destroy();
		main.pause().stop().destroy();
	}
}
