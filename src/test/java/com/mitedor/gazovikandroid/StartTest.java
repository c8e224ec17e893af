package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Spinner;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationBroadcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
		ActivityController<DBAndroidActivity> c = Robolectric.buildActivity(DBAndroidActivity.class, intent).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}
}
