/*
 * Starts the main screen with UseGooglePlay set and sends two location fixes through AppHost, one
 * while the screen runs and one after it is stopped. It then reads back the tracking rows the
 * server holds. After each test, reset sets both static flags back.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** With UseGooglePlay the main screen runs BackgroundLocationService, whose fixes LocationReceiver stores. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundLocationServiceTest {
	@After
	public void reset() {
		DBAndroidActivity.UseGooglePlay = false;
		DBAndroidActivity.GPSDate = null;
	}

	/**
	 * Comma-joins battery level, charge source and first-run flag of every server tracking row
	 * above ID 10.
	 */
	static String points() {
		return LocationTrackingTest.server("select group_concat(BatteryStat || ' ' || ChargeStat || ' ' || FirstRun) as P"
				+ " from AndroidTrackInfo where IDTrackInfo > 10");
	}

	@Test
	public void serviceFixesReachLocationReceiverAndAreStoredUntilTheScreenCloses() throws Exception {
		AppHost.inspector();
		AppHost.battery(57, BatteryManager.BATTERY_PLUGGED_AC);
		DBAndroidActivity.UseGooglePlay = true;
		DBAndroidActivity.GPSDate = null;
		ActivityController<DBAndroidActivity> c = AppHost.startMain();
		AppHost.startedService(BackgroundLocationService.class);
		AppHost.fix(47.76, 27.93, 10);
		AppHost.until(LocationTrackingTest::sent);
		c.pause().stop();
		// in the background LocationReceiver stores and sends the fix itself
		AppHost.fix(47.77, 27.94, 10);
		AppHost.until(LocationTrackingTest::sent);
		// Both rows carry the 57 percent AC state set at the start. Only the first fix has
		// FirstRun 1.
		assertEquals("57 AC 1,57 AC 0", points());
		c.destroy();
		Intent stopped;
		// Stopped services are queued, so earlier ones are skipped until BackgroundLocationService
		// appears. If the queue runs dry first, the next call gives a null intent and the test
		// fails.
		do
			stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		while (!stopped.getComponent().getClassName().equals(BackgroundLocationService.class.getName()));
	}
}
