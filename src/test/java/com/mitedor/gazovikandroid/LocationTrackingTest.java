/*
 * Robolectric tests for how location fixes are stored and sent to the server. Each test writes its
 * rows straight into the local base file, sets the battery state and starts the main screen and
 * the location library's service; AppHost.fix then delivers each fix. The tests wait until the GPS
 * table is empty and no transfer is running, then query the server through StandIns. The static
 * flags that block storing and sending are changed around single fixes, and GPSDate is cleared
 * before and after each test because it is static.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationBroadcastService;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandIns;

/** Fixes of the location library's periodic broadcast are stored and sent from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
	private ActivityController<DBAndroidActivity> main;

	/** The inspector's main screen, its local base given these rows first, the library's service running. */
	private DBAndroidActivity start(String... localRows) throws Exception {
		AppHost.inspector();
		// The base is opened as a file and written before the app starts, so the app finds these
		// rows already there as unsent.
		SQLiteDatabase base = SQLiteDatabase.openDatabase(new File(AppHost.GAZOVIK, "balti-gaz.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		for (String sql : localRows)
			base.execSQL(sql);
		// The handle is closed before the main screen opens the same file.
		base.close();
		// 45 percent on USB power; these values show up on the server as BatteryStat and
		// ChargeStat.
		AppHost.battery(45, BatteryManager.BATTERY_PLUGGED_USB);
		// The static GPSDate can hold a value from an earlier test, so it is cleared before the
		// app starts.
		DBAndroidActivity.GPSDate = null;
		main = AppHost.startMain();
		AppHost.startedService(LocationBroadcastService.class);
		return main.get();
	}

	@After
	public void finish() {
		main.pause().stop().destroy();
		DBAndroidActivity.GPSDate = null;
	}

	/** The server's answer to sql without its XML tags. */
	static String server(String sql) {
		// Drops every tag, leaving only the values run together, such as "45 USB 1".
		return StandIns.runQuery(sql).replaceAll("<[^>]*>", "");
	}

	static int count(Cursor c) {
		// The cursor is closed even if reading its count fails.
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	static boolean sent() {
		// Sent means the GPS table has no rows left and no transfer is still marked as running.
		return count(DBAndroidActivity.db.getGPSData()) == 0 && !DBAndroidActivity.db.TransferGPS;
	}

	@Test
	public void fixIsStoredAndSentWithUnsentReadingsAndPhotos() throws Exception {
		DBAndroidActivity a = start("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, Quantity,"
				+ " IDPlace, IDIndicationType, IDOperator, Exported) values (502, datetime('now', 'localtime'), 870, 25, 2, 13, 101, 0)",
				"insert into AndroidPhotos (IDAccount, IDWorker, Photo, DateOfEvent, Lat, Lon, Exported)"
						+ " values (2, 101, x'FFD8FFD9', datetime('now', 'localtime'), 47.76, 27.93, 0)");
		// Photos are sent along with the fix only when this flag is set.
		a.autoExportPhotos = true;
		AppHost.fix(47.76, 27.93, 10);
		// The fix sets off sending points, readings and photos, so the test waits until all are
		// gone and the export thread has finished.
		AppHost.until(() -> sent() && DBAndroidActivity.db.getCountIndications() == 0
				&& count(DBAndroidActivity.db.getNotExportedPhoto()) == 0 && !DBAndroidActivity.export_thread);
		// Rows past id 10 are the only ones this test added. The new fix carries the battery state
		// set in start and FirstRun 1 as the first point since the app started.
		assertEquals("45 USB 1", server("select BatteryStat || ' ' || ChargeStat || ' ' || FirstRun as P"
				+ " from AndroidTrackInfo where IDTrackInfo > 10"));
		// The reading's quantity of 25 reached the server unchanged.
		assertEquals("25", server("select Quantity from AndroidCounterIndications where IDCounter = 502 and Indication = 870"));
		// Photos go up as an export.zip inside a folder under this device's import directory.
		File[] uploads = new File(StandIns.ftpHome(), "Import/" + DBAndroidActivity.android_id).listFiles();
		assertTrue(new File(uploads[0], "export.zip").exists());
		boolean gpsBroadcast = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			gpsBroadcast |= i.getComponent() != null && i.getComponent().getClassName().equals(GPSSimpleBroadcater.class.getName());
		// Storing the fix also sent an explicit broadcast to GPSSimpleBroadcater.
		assertTrue(gpsBroadcast);
	}

	@Test
	public void busyFlagsAndRoughFixesAreDroppedAndOnlyARunsFirstPointIsFirstRun() throws Exception {
		start();
		// A fix whose accuracy equals the accepted limit is dropped, so the limit itself is not
		// good enough.
		AppHost.fix(47.76, 27.93, DBAndroidActivity.Accepted_Accuracy);
		// Each busy flag below is set for exactly one fix and cleared right after it, so each flag
		// is tested alone.
		DBAndroidActivity.db.export = true;
		AppHost.fix(47.76, 27.93, 10);
		DBAndroidActivity.db.export = false;
		DBAndroidActivity.db.importdb = true;
		AppHost.fix(47.76, 27.93, 10);
		DBAndroidActivity.db.importdb = false;
		DBAndroidActivity.download = true;
		AppHost.fix(47.76, 27.93, 10);
		DBAndroidActivity.download = false;
		DBAndroidActivity.UpdateApp = true;
		AppHost.fix(47.76, 27.93, 10);
		DBAndroidActivity.UpdateApp = false;
		DBAndroidActivity.export_thread = true;
		AppHost.fix(47.76, 27.93, 10);
		DBAndroidActivity.export_thread = false;
		// None of the six fixes above was stored.
		assertEquals(0, count(DBAndroidActivity.db.getGPSData()));
		// Each good fix is sent before the next one arrives, so each goes up as its own point.
		AppHost.fix(47.761, 27.931, 10);
		AppHost.until(LocationTrackingTest::sent);
		AppHost.fix(47.762, 27.932, 10);
		AppHost.until(LocationTrackingTest::sent);
		// The dropped fixes did not use up the first-run mark: the first point stored is 1 and the
		// next is 0.
		assertEquals("1,0", server("select group_concat(FirstRun) as R from AndroidTrackInfo where IDTrackInfo > 10"));
	}

	@Test
	public void transferGpsStopsAtTheFirstRefusedPoint() throws Exception {
		// Points are dated five minutes back and left unsent; the first is the run's first point.
		String point = "insert into AndroidTrackInfo (IDWorker, Lat, Lon, DateOfEvent, NRSAT, NRCOUNTS, BatteryStat, FirstRun, Exported)"
				+ " values (101, 47.75, 27.92, datetime('now', 'localtime', '-5 minutes'), ";
		// the server refuses a point whose satellite count is no number
		start(point + "100, 0, 50, 1, 0)", point + "'x', 0, 50, 0, 0)");
		// The new fix starts a transfer of every unsent point.
		AppHost.fix(47.76, 27.93, 10);
		// The refused 'x' point and the new fix behind it stay local, so two rows are left once
		// the transfer stops.
		AppHost.until(() -> count(DBAndroidActivity.db.getGPSData()) == 2 && !DBAndroidActivity.db.TransferGPS);
		// Only the first, valid point reached the server.
		assertEquals("47.75", server("select group_concat(Lat) as L from AndroidTrackInfo where IDTrackInfo > 10"));
	}
}
