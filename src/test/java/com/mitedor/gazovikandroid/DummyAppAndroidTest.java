/*
 * Runs a query typed into DummyAppAndroid's field and checks the listed rows and the toast a tap
 * shows.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DummyAppAndroidTest {
	@Test
	public void typedQueryListsTheServersRowsAndATapShowsTheId() throws Exception {
		AppHost.device();
		// its menu item is hidden; the screen is started as declared
		ActivityController<DummyAppAndroid> c = Robolectric.buildActivity(DummyAppAndroid.class).setup();
		((TextView) c.get().findViewById(R.id.editText1))
				.setText("select IDWorker as IDUser, Worker as Login, IDBranch as Pass from AndroidWorkers order by IDWorker");
		c.get().findViewById(R.id.widget35).performClick();
		ListView rows = c.get().getListView();
		// The server returns six workers.
		assertEquals(6, rows.getCount());
		TextView name = (TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.ACCOUNT);
		assertEquals("Naam:Ciobanu Vasile", name.getText().toString());
		// Item click at position 0 with no view still triggers the toast with the first worker's
		// ID, 101.
		rows.performItemClick(null, 0, 0);
		assertEquals("ID '101' was clicked.", ShadowToast.getTextOfLatestToast());
		c.pause().stop().destroy();
	}
}
