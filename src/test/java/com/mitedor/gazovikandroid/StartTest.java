package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
	}
}
