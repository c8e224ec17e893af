/*
 * Sends a broadcast to SimpleBroadcater and checks that it launches the main screen as a new task.
 * It also asks the package manager for TimeBroadcaster and GPSSimpleBroadcater, so the test fails
 * if either receiver is not declared.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SimpleBroadcater brings up the main screen; TimeBroadcaster and GPSSimpleBroadcater are declared. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastersTest {
	@Test
	public void anyBroadcastToSimpleBroadcaterBringsUpTheMainScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The explicit class sends the broadcast to this receiver alone, whatever its action
		// string.
		app.sendBroadcast(new Intent("any.action").setClass(app, SimpleBroadcater.class));
		AppHost.idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DBAndroidActivity.class.getName(), started.getComponent().getClassName());
		// An activity started from a receiver's non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// getReceiverInfo throws NameNotFoundException for an undeclared receiver, which fails the
		// test.
		app.getPackageManager().getReceiverInfo(new ComponentName(app, TimeBroadcaster.class), 0);
		app.getPackageManager().getReceiverInfo(new ComponentName(app, GPSSimpleBroadcater.class), 0);
	}
}
