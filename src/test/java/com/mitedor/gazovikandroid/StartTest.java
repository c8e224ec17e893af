/*
 * Tests how DBAndroidActivity starts after AppHost.inspector has prepared the app. A normal start
 * fills both spinners and starts LocationBroadcastService. An intent flagged
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT finishes the screen in onCreate. With Wi-Fi off and mobile data
 * disconnected, the screen still opens with two locations.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationBroadcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void mainScreenOpensWithBranchesAndLocations() throws Exception {
		AppHost.inspector();
		ActivityController<DBAndroidActivity> c = AppHost.startMain();
		DBAndroidActivity a = c.get();
		assertEquals("", AppHost.dialogMessage());
		Spinner branches = (Spinner) a.findViewById(R.id.cmbBranch);
		Spinner locations = (Spinner) a.findViewById(R.id.cmbLocation);
		assertTrue(branches.getCount() > 0);
		// The branch count is only required to be positive, while locations must be exactly 2.
		assertEquals(2, locations.getCount());
		// the location library that the application initialised listens
		assertEquals(LocationBroadcastService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		c.pause().stop().destroy();
	}

	@Test
	public void broughtToFrontClosesItself() throws Exception {
		AppHost.inspector();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DBAndroidActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Only create() is run: the screen is already finishing after onCreate, so it is destroyed
		// without resuming.
		ActivityController<DBAndroidActivity> c = Robolectric.buildActivity(DBAndroidActivity.class, intent).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}

	@Test
	public void opensWithoutAnyNetwork() throws Exception {
		AppHost.inspector();
		AppHost.wifi(false);
		// Mobile data is marked disconnected as well, so neither network type is up when main
		// starts.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		ActivityController<DBAndroidActivity> c = AppHost.startMain();
		assertEquals(2, ((Spinner) c.get().findViewById(R.id.cmbLocation)).getCount());
		c.pause().stop().destroy();
	}
}
