/*
 * Removes a payment, a sent reading and a boundary object from the local base. It adds a sent
 * reading the server lacks and one unsent reading, then runs the menu's payment import. Answering
 * yes merges payments, boundary objects and readings, and no merges payments only. Refusals occur
 * with a transfer running or no Wi-Fi. A stopped server or an import file missing a column gives
 * the error message, and a later import still works. The field holds the screen so close can tear
 * it down.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandIns;

/** Main menu import_payments, import.zip from the FTP stand-in merged by importPayments(). */
@RunWith(RobolectricTestRunner.class)
public class ImportPaymentsTest {
	private ActivityController<DBAndroidActivity> c;

	@After
	public void close() {
		if (c != null)
			c.pause().stop().destroy();
	}

	/** The device lost a payment and a sent reading, has a sent reading the server dropped and one unsent. */
	private DBAndroidActivity start() throws Exception {
		AppHost.inspector();
		AppHost.local("delete from AndroidPayments where IDPayment = 2");
		AppHost.local("delete from AndroidCounterIndications where IDCounterIndication = 2");
		AppHost.local("delete from AndroidBoundaryObjects where IDBoundaryObject = 12");
		// Counter 502's reading is marked exported with an old date but is not on the server.
		// Counter 505's reading is unsent.
		AppHost.local("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, Quantity, IDPlace,"
				+ " IDIndicationType, IDOperator, Exported) values (502, '2001-01-01 10:00:00', 700, 5, 2, 13, 101, 1),"
				+ " (505, datetime('now', 'localtime'), 2090, NULL, 5, 13, 101, 0)");
		c = AppHost.startMain();
		return c.get();
	}

	private void importAndWait(int button, DBAndroidActivity a) throws Exception {
		shadowOf(a).clickMenuItem(R.id.import_payments);
		AppHost.press(button);
		// Both answers end with the same success message.
		String ok = a.getString(R.string.mess_import_db_ok);
		AppHost.until(() -> AppHost.dialogMessage().equals(ok));
	}

	@Test
	public void yesMergesReadingsAndPaymentsKeepingUnsentReadings() throws Exception {
		DBAndroidActivity a = start();
		importAndWait(DialogInterface.BUTTON_POSITIVE, a);
		assertEquals(1, AppHost.localCount("from AndroidPayments where IDPayment = 2"));
		assertEquals(1, AppHost.localCount("from AndroidBoundaryObjects where IDBoundaryObject = 12"));
		// The deleted sent reading returns as an exported 1200 on counter 501.
		assertEquals(1, AppHost.localCount("from AndroidCounterIndications where IDCounter = 501 and Indication = 1200 and Exported = 1"));
		assertEquals(1, AppHost.localCount("from AndroidCounterIndications where IDCounterIndication = 3 and Indication = 1230"));
		// The exported reading the server lacks is removed, while the unsent one stays unexported.
		assertEquals(0, AppHost.localCount("from AndroidCounterIndications where Indication = 700"));
		assertEquals(1, AppHost.localCount("from AndroidCounterIndications where Indication = 2090 and Exported = 0"));
		// After the merge, exactly twelve readings are exported.
		assertEquals(12, AppHost.localCount("from AndroidCounterIndications where Exported = 1"));
	}

	@Test
	public void noImportsPaymentsOnly() throws Exception {
		DBAndroidActivity a = start();
		importAndWait(DialogInterface.BUTTON_NEGATIVE, a);
		assertEquals(1, AppHost.localCount("from AndroidPayments where IDPayment = 2"));
		// With no, boundary objects and readings are not restored, and the local-only reading
		// stays.
		assertEquals(0, AppHost.localCount("from AndroidBoundaryObjects where IDBoundaryObject = 12"));
		assertEquals(0, AppHost.localCount("from AndroidCounterIndications where Indication = 1200"));
		assertEquals(1, AppHost.localCount("from AndroidCounterIndications where Indication = 700"));
	}

	@Test
	public void refusedWithoutWifiOrWhileIndicationsGoOutAndFailsWithoutServer() throws Exception {
		DBAndroidActivity a = start();
		// While a transfer runs, the import is refused with a toast and no dialog. The flag is
		// cleared in finally so a failure cannot leave it set.
		DBAndroidActivity.db.TransferInd = true;
		try {
			shadowOf(a).clickMenuItem(R.id.import_payments);
		} finally {
			DBAndroidActivity.db.TransferInd = false;
		}
		assertEquals(a.getString(R.string.mess_transferring_indications), ShadowToast.getTextOfLatestToast());
		assertEquals("", AppHost.dialogMessage());
		AppHost.wifi(false);
		shadowOf(a).clickMenuItem(R.id.import_payments);
		// Without Wi-Fi the import shows a message instead of asking.
		assertEquals(a.getString(R.string.mes_no_wifi), AppHost.dialogMessage());
		AppHost.wifi(true);
		StandIns.stop();
		shadowOf(a).clickMenuItem(R.id.import_payments);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		String error = a.getString(R.string.mess_import_db_error);
		AppHost.until(() -> AppHost.dialogMessage().equals(error));
	}

	@Test
	public void anImportFileMissingAColumnFailsAndTheNextImportWorks() throws Exception {
		DBAndroidActivity a = start();
		// Dropping the column on the server makes the import file lack FISC_COD.
		StandIns.runQuery("alter table AndroidPayments drop column FISC_COD");
		shadowOf(a).clickMenuItem(R.id.import_payments);
		AppHost.press(DialogInterface.BUTTON_NEGATIVE);
		String error = a.getString(R.string.mess_import_db_error);
		AppHost.until(() -> AppHost.dialogMessage().equals(error));
		// Restoring the column lets the next import bring back payment 2.
		StandIns.runQuery("alter table AndroidPayments add column FISC_COD TEXT");
		importAndWait(DialogInterface.BUTTON_NEGATIVE, a);
		assertEquals(1, AppHost.localCount("from AndroidPayments where IDPayment = 2"));
	}
}
