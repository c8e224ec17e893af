/*
 * Robolectric tests for leaving the app. The back key asks first and then moves an inspector's
 * task to the back. The exit menu item finishes an admin's session unless a transfer is running. A
 * last test checks DBAndroidActivity's static operator lists by id.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The back key and the menu's exit; who may quit rests on the operator lists. */
@RunWith(RobolectricTestRunner.class)
public class QuitTest {
	@Test
	public void backKeyMovesInspectorToBack() throws Exception {
		AppHost.inspector();
		ActivityController<DBAndroidActivity> c = AppHost.startMain();
		DBAndroidActivity a = c.get();
		// Only a key-down event is sent, and that alone brings up the quit question.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.really_quit), AppHost.dialogMessage());
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// For an inspector, quitting moves the task to the back and the activity is not finishing.
		assertTrue(shadowOf(a).isTaskMovedToBack());
		assertFalse(a.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void adminExitFinishesUnlessTransferRuns() throws Exception {
		AppHost.device();
		AppHost.baseFiles();
		// Operator 703 is on the admin list checked below.
		AppHost.register(1704, 703);
		ActivityController<DBAndroidActivity> c = AppHost.startMain();
		DBAndroidActivity a = c.get();
		// A running export must block the exit; the flag is cleared right after the press so it
		// covers only this try.
		DBAndroidActivity.export_thread = true;
		shadowOf(a).clickMenuItem(R.id.exit);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		DBAndroidActivity.export_thread = false;
		assertFalse(a.isFinishing());
		// The exit is refused with a toast saying data is being sent.
		assertEquals(a.getString(R.string.mess_transferring_data), ShadowToast.getTextOfLatestToast());

		shadowOf(a).clickMenuItem(R.id.exit);
		AppHost.press(DialogInterface.BUTTON_POSITIVE);
		// With no transfer running, an admin's exit finishes the activity and does not just move
		// the task to the back.
		assertTrue(a.isFinishing());
		assertFalse(shadowOf(a).isTaskMovedToBack());
		c.pause().stop().destroy();
	}

	@Test
	public void operatorListsHoldTheirMembersOnly() {
		// Each id is checked against its own list only; overlaps between lists are not checked
		// here.
		for (int id : new int[] { 703, 711, 802 })
			assertTrue(DBAndroidActivity.IsAdmin(id));
		for (int id : new int[] { 123, 162, 172, 907, 1540, 1619, 695, 360, 1759 })
			assertTrue(DBAndroidActivity.IsMaster(id));
		for (int id : new int[] { 310, 696, 198, 292, 1217, 259, 1150, 571 })
			assertTrue(DBAndroidActivity.IsReadOnly(id));
		// those that may not quit are read-only operators too
		for (int id : new int[] { 292, 1217, 259, 1150 })
			assertTrue(DBAndroidActivity.IsNotExit(id) && DBAndroidActivity.IsReadOnly(id));
		// 310 is read-only but may still quit.
		assertFalse(DBAndroidActivity.IsNotExit(310));
		// 0, the inspector 101 and 1001 are on no list.
		for (int id : new int[] { 0, 101, 1001 })
			assertFalse(DBAndroidActivity.IsAdmin(id) || DBAndroidActivity.IsMaster(id)
					|| DBAndroidActivity.IsReadOnly(id) || DBAndroidActivity.IsNotExit(id));
	}
}
