/*
 * Opens the collective counters screen through main screen, accounts list and menu. It enters
 * readings by tapping the single row and answering the input dialog, then waits until the transfer
 * has sent them. Stored readings are checked in the local base file, opened read-only, and once on
 * the server. The fields keep the three screens so close can tear them down after each test, child
 * screens first.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandIns;

/** The collective counters of the accounts list's menu (counter 601, str. Centrala 3, location 2). */
@RunWith(RobolectricTestRunner.class)
public class ColCountersTest {
	/**
	 * Returns counter 601's readings in insertion order, comma-joined. "45000,45700" means the
	 * period's reading was rewritten in place rather than added.
	 */
	private static final String READINGS = "select group_concat(Indication) from (select Indication"
			+ " from AndroidCounterIndications where IDCounter = 601 order by IDCounterIndication)";
	private ActivityController<DBAndroidActivity> main;
	private ActivityController<ListAccountsActivity> accounts;
	private ActivityController<ComCountersActivity> screen;

	@Test
	public void rowTapEntersReadingThatIsListedAndSent() throws Exception {
		ListView list = open();
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list);
		assertEquals("Centrala", text(row, R.id.STREET));
		assertEquals("RVG-25-00761", text(row, R.id.SERIAL));
		assertEquals("45000", text(row, R.id.INDICATION));
		assertEquals("0", text(row, R.id.QUANTITY));
		// Before any reading this period, QuantityInd shows 30 in red.
		assertEquals("30", text(row, R.id.QuantityInd));
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.QuantityInd)).getCurrentTextColor());
		tap(list, "45500");
		row = row(list);
		assertEquals("45500", text(row, R.id.INDICATION));
		// Quantity is the new reading minus the previous one: 45500 - 45000 = 500.
		assertEquals("500", text(row, R.id.QUANTITY));
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.QUANTITY)).getCurrentTextColor());
		sent();
		assertTrue(StandIns.runQuery("select Quantity from AndroidCounterIndications where IDCounter = 601"
				+ " and Indication = 45500").contains("<Quantity>500</Quantity>"));
	}

	@Test
	public void outOfRangeAsksFirstAndThisPeriodsReadingIsUpdated() throws Exception {
		ListView list = open();
		tap(list, "60000");
		assertEquals(string(R.string.really_insert_max_indication), AppHost.dialogMessage());
		button(AlertDialog.BUTTON_POSITIVE);
		sent();
		// After confirming, the out-of-range reading is saved like any other.
		assertEquals("45000,60000", local(READINGS));
		tap(list, "45700");
		sent();
		// A second reading in the same period replaces 60000 instead of adding a row.
		assertEquals("45000,45700", local(READINGS));
		tap(list, "44000");
		assertEquals(string(R.string.really_insert_min_indication), AppHost.dialogMessage());
		button(AlertDialog.BUTTON_NEGATIVE);
		// Declining the low-value question leaves the stored readings as they were.
		assertEquals("45000,45700", local(READINGS));
		tap(list, "44000");
		button(AlertDialog.BUTTON_POSITIVE);
		sent();
		assertEquals("45000,44000", local(READINGS));
	}

	@Test
	public void readingCellEditsOnlyWithQuantityAndNotForReadOnly() throws Exception {
		ListView list = open();
		row(list).findViewById(R.id.INDICATION).performClick();
		// With no quantity yet, clicking the reading cell opens no dialog.
		assertEquals("", AppHost.dialogMessage());
		tap(list, "45500");
		sent();
		row(list).findViewById(R.id.INDICATION).performClick();
		assertEquals(string(R.string.what_do_indication), AppHost.dialogMessage());
		assertEquals("45500", input().getText().toString());
		enter("45600");
		sent();
		assertEquals("45000,45600", local(READINGS));
		// Operator 310 gets no dialog from either the row or the cell. The old operator is
		// restored in finally, so a failed assertion does not leak the static.
		int operator = DBAndroidActivity.IDOperator;
		DBAndroidActivity.IDOperator = 310;
		try {
			list.performItemClick(row(list), 0, 0);
			assertEquals("", AppHost.dialogMessage());
			row(list).findViewById(R.id.INDICATION).performClick();
			assertEquals("", AppHost.dialogMessage());
		} finally {
			DBAndroidActivity.IDOperator = operator;
		}
	}

	@Test
	public void emptyReadingKeepsThePromptOpen() throws Exception {
		ListView list = open();
		tap(list, "");
		// An empty entry does not close the prompt. A dialog with comment_col text is shown
		// instead.
		assertEquals(string(R.string.comment_col), AppHost.dialogMessage());
		enter("45500");
		sent();
		assertEquals("45000,45500", local(READINGS));
	}

	@Test
	public void recycledRowLosesTheOldHighlight() throws Exception {
		ListView list = open();
		// Uses a laid-out child rather than row(), so the recycled view itself can be checked.
		TextView shown = (TextView) shown(list).findViewById(R.id.QuantityInd);
		assertEquals(Color.RED, shown.getCurrentTextColor());
		tap(list, "45500");
		sent();
		View row = shown(list);
		assertEquals(shown, row.findViewById(R.id.QuantityInd));
		// After the rebind, the row's old red is gone and it matches the street text's colour.
		assertEquals(((TextView) row.findViewById(R.id.STREET)).getCurrentTextColor(), shown.getCurrentTextColor());
	}

	@Test
	public void listTakesStreetOrElseVillage() throws Exception {
		AppHost.inspector();
		main = AppHost.startMain();
		try {
			DBAndroidActivity.idlocation = 2;
			// For location 2, street 0 finds the counter and street 22 does not. For location 1,
			// only street 21 does.
			assertEquals(1, count(0));
			assertEquals(0, count(22));
			DBAndroidActivity.idlocation = 1;
			assertEquals(0, count(0));
			assertEquals(1, count(21));
		} finally {
			DBAndroidActivity.idlocation = 1;
		}
	}

	@After
	public void close() {
		// Children are closed before their parents. Null entries belong to screens a test never
		// opened.
		for (ActivityController<?> c : new ActivityController<?>[] { screen, accounts, main })
			if (c != null)
				c.pause().stop().destroy();
	}

	/** Main screen, village Elizaveta, search, accounts list, menu colcounters; the list loaded. */
	private ListView open() throws Exception {
		AppHost.inspector();
		main = AppHost.startMain();
		((Spinner) main.get().findViewById(R.id.cmbLocation)).setSelection(1);
		AppHost.idle();
		main.get().findViewById(R.id.btnSearch1).performClick();
		accounts = Robolectric.buildActivity(ListAccountsActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		shadowOf(accounts.get()).clickMenuItem(R.id.colcounters);
		screen = Robolectric.buildActivity(ComCountersActivity.class,
				shadowOf(accounts.get()).getNextStartedActivity()).setup();
		ListView list = screen.get().getListView();
		// The adapter is set after setup returns, so the helper waits for it.
		AppHost.until(() -> list.getAdapter() != null);
		return list;
	}

	private static int count(int idStreet) {
		// Only the row count is used, and the cursor is closed before returning.
		Cursor c = DBAndroidActivity.db.getColCounters(idStreet, "", "", true, true);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static View row(ListView list) {
		// A null convertView makes the adapter inflate a new row each call, so this never reflects
		// recycling.
		return list.getAdapter().getView(0, null, list);
	}

	/** The first row as the list lays it out (a row view it had is rebound, not made anew). */
	private static View shown(ListView list) {
		// Measure and layout at 480 by 800 make the list create or rebind its child views.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getChildAt(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tap(ListView list, String reading) {
		list.performItemClick(row(list), 0, 0);
		enter(reading);
	}

	private static EditText input() {
		// The dialog's custom view is the reading input field.
		return (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private static void enter(String reading) {
		input().setText(reading);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling runs work the click posted before the test reads its effects.
		AppHost.idle();
	}

	/** The transfer that a saved reading starts has sent everything. */
	private static void sent() throws Exception {
		// Done means no transfer flag is set and no reading awaits sending.
		AppHost.until(() -> !DBAndroidActivity.db.TransferInd && DBAndroidActivity.db.getCountIndications() == 0);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String local(String sql) {
		// Opens the base file separately and read-only, then returns the first column of the first
		// row.
		SQLiteDatabase b = SQLiteDatabase.openDatabase(new File(AppHost.GAZOVIK, "balti-gaz.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor c = b.rawQuery(sql, null);
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		b.close();
		return v;
	}

	@Test
	public void rangeIsCheckedAgainstTheReadingBeforeTheLast() throws Exception {
		ListView list = open();
		AppHost.local("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, Quantity, IDIndicationType,"
				+ " IDOperator, Exported) values (601, datetime('now', 'localtime', 'start of month', '-3 months'), 30000, 0, 13, 102, 1)");
		tap(list, "45500");
		sent();
		// The check runs against 45000, giving 45600 - 45000 = 600 and no question. Measured
		// against 30000, the gap would be 15600.
		tap(list, "45600"); // 600 above the reading before it (45000), far above the oldest (30000)
		assertEquals("", AppHost.dialogMessage());
		sent();
		// Rows are ordered by ID, so the inserted 30000 sits between 45000 and the period's
		// rewritten reading.
		assertEquals("45000,30000,45600", local(READINGS));
	}
}
