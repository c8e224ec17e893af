/*
 * Robolectric test for the paged account screen opened from the main menu for the account picked
 * in the accounts list. It checks the fragments and the account fields shown, then saves a reading
 * and waits until the server holds it. The account comes from the static ListAccountsActivity.uid,
 * which is set before the screen opens and reset at the end.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void pagesShowTheChosenAccountAndTakeAReading() throws Exception {
		AppHost.inspector();
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		// The pages screen reads this static choice when it opens, so it must be set before the
		// menu click.
		ListAccountsActivity.uid = 1; // the account chosen in the accounts list
		shadowOf(main.get()).clickMenuItem(R.id.action_bar);
		ActivityController<MainActivity> pages = Robolectric
				.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		// Runs the pending tasks so the fragments and fields are filled in before they are read.
		AppHost.idle();
		MainActivity a = pages.get();
		List<Fragment> shown = a.getSupportFragmentManager().getFragments();
		assertTrue(shown.get(0) instanceof DetailAccountActivity_1);
		// The second fragment's view is a plain TextView showing "2".
		assertEquals("2", ((TextView) shown.get(1).getView()).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.txtVwAccount)).getText().toString().startsWith("100001"));
		assertEquals("Rusu Ion Vasile", ((TextView) a.findViewById(R.id.txtVwFIO)).getText().toString());
		// The last reading shown is 1230, the base that the new reading is compared with.
		assertEquals("1230", ((TextView) a.findViewById(R.id.txtVwCounterIndication)).getText().toString());

		((RadioButton) a.findViewById(R.id.radio0)).setChecked(true);
		((TextView) a.findViewById(R.id.edIndication)).setText("1236");
		// radio0 picks the reading type and 1236 is typed in before saving.
		a.findViewById(R.id.btnAddIndication).performClick();
		assertEquals(a.getString(R.string.ok_insert_indication), AppHost.dialogMessage());
		// The server's quantity is the new reading minus the last one: 1236 − 1230 = 6. The test
		// also waits until the reading transfer is no longer running.
		AppHost.until(() -> StandIns.runQuery("select Quantity from AndroidCounterIndications where Indication = 1236")
				.contains("<Quantity>6</Quantity>") && !DBAndroidActivity.db.TransferInd);
		pages.pause().stop().destroy();
		main.pause().stop().destroy();
		// The static choice is cleared so that later tests do not open this account.
		ListAccountsActivity.uid = 0;
	}
}
