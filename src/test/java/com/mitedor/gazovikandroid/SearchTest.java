/*
 * Tests account search two ways. The first goes through the main screen's widgets and buttons,
 * which open ListAccountsActivity, and reads the rows it lists. The second calls
 * DBAndroidActivity.db.getAccounts directly after setting static filter fields. Both helpers cut
 * each account string from index 5 and join the pieces in cursor order, so "123" means three rows
 * ending 1, 2 and 3, and "" means no rows. The DBAndroidActivity statics outlive a test, so
 * closeScreens puts IDOperator and WithPhoto back after each one.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen's filters and its two search buttons, then the filters of getAccountsSQL they
 * rest on. Accounts 100001-100003 are in Elizaveta, 100004 and 100005 in Balti; accounts are shown by their last digit.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	ActivityController<DBAndroidActivity> main;
	ActivityController<ListAccountsActivity> list;

	/**
	 * Closes the list screen left by any earlier search first, so one test can search several
	 * times. The result is built from column 1 of every adapter row.
	 */
	String search(int button) {
		AccountHost.close(list);
		list = AccountHost.search(main.get(), 1, button);
		ListAdapter rows = list.get().getListAdapter();
		String accounts = "";
		for (int i = 0; i < rows.getCount(); i++)
			accounts += ((Cursor) rows.getItem(i)).getString(1).substring(5);
		return accounts;
	}

	void check(int box, boolean on) {
		((CheckBox) main.get().findViewById(box)).setChecked(on);
	}

	/**
	 * The statics idlocation and WithPhoto are set before the query and keep their values
	 * afterwards. closeScreens resets WithPhoto but not idlocation. The cursor is closed by
	 * try-with-resources even when a row fails.
	 */
	static String accounts(int location, String house, String flat, String fio, String seal, boolean state, boolean part,
			boolean rest, boolean noContract, boolean photo) {
		DBAndroidActivity.idlocation = location;
		DBAndroidActivity.WithPhoto = photo;
		String accounts = "";
		try (Cursor c = DBAndroidActivity.db.getAccounts(0, house, flat, false, rest, false, state, part, photo, false,
				noContract, fio, seal)) {
			while (c.moveToNext())
				accounts += c.getString(1).substring(5);
		}
		return accounts;
	}

	/**
	 * State and part are on; rest, no-contract and photo are off. The field and sector checks
	 * start from this default.
	 */
	static String accounts(int location, String house, String flat, String fio, String seal) {
		return accounts(location, house, flat, fio, seal, true, true, false, false, false);
	}

	@After
	public void closeScreens() {
		DBAndroidActivity.IDOperator = 101;
		DBAndroidActivity.WithPhoto = false;
		AccountHost.close(list, main);
	}

	@Test
	public void streetPickedByItsPrefixNarrowsTheSearch() throws Exception {
		main = AccountHost.main();
		((Spinner) main.get().findViewById(R.id.cmbLocation)).setSelection(1);
		AppHost.idle();
		AutoCompleteTextView street = (AutoCompleteTextView) main.get().findViewById(R.id.cmbStreetA);
		street.setText("Li");
		// The adapter filters off the main thread, so the count is polled until the prefix "Li"
		// leaves exactly one street.
		AppHost.until(() -> street.getAdapter().getCount() == 1);
		street.showDropDown();
		AppHost.idle();
		street.setListSelection(0);
		// performCompletion copies the dropdown's selected row into the field, which the next line
		// checks.
		street.performCompletion();
		assertEquals("Livezilor", street.getText().toString());
		assertEquals("3", search(R.id.btnSearch));
	}

	@Test
	public void searchWantsStateOrPartSearch1DoesNot() throws Exception {
		main = AccountHost.main();
		// With both boxes off the two buttons differ. btnSearch1 still opens a list, which is
		// empty. btnSearch only toasts NOCHECK_mess and starts no screen.
		check(R.id.cbState, false);
		check(R.id.cbPart, false);
		assertEquals("", search(R.id.btnSearch1));
		main.get().findViewById(R.id.btnSearch).performClick();
		AppHost.idle();
		assertEquals(main.get().getString(R.string.NOCHECK_mess), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		check(R.id.cbPart, true);
		assertEquals("2", search(R.id.btnSearch));
		check(R.id.cbState, true);
		assertEquals("123", search(R.id.btnSearch1));
	}

	@Test
	public void filtersByFieldsAndSector() throws Exception {
		main = AccountHost.main();
		// House 3 in location 2 gives accounts 1 and 2. Adding flat 2 narrows this to 2.
		assertEquals("12", accounts(2, "3", "", "", ""));
		assertEquals("2", accounts(2, "3", "2", "", ""));
		// The fio field also matches an account number, but only in full: the prefix "10000" finds
		// nothing.
		assertEquals("3", accounts(2, "", "", "100003", ""));
		assertEquals("", accounts(2, "", "", "10000", ""));
		assertEquals("2", accounts(2, "", "", "MARIA", ""));
		assertEquals("4", accounts(1, "", "", "AGROFIRMA", ""));
		assertEquals("2", accounts(2, "", "", "", "5120"));
		assertEquals("1", accounts(2, "", "", "", "4471"));
		// State alone keeps 1 and 3, and part alone keeps 2.
		assertEquals("13", accounts(2, "", "", "", "", true, false, false, false, false));
		assertEquals("2", accounts(2, "", "", "", "", false, true, false, false, false));
	}

	@Test
	public void filtersByZoneRestContractAndPhotos() throws Exception {
		main = AccountHost.main();
		// Under operator 102, location 2 lists nothing, yet location 1 still finds account 5.
		DBAndroidActivity.IDOperator = 102;
		assertEquals("", accounts(2, "", "", "", ""));
		assertEquals("5", accounts(1, "", "", "LUPU", ""));
		DBAndroidActivity.IDOperator = 101;
		// After a payment row for IDAccount 2, the rest filter gives 1 and 3.
		AccountHost.local("insert into AndroidPayments (IDPayment, IDAccount, PaymentSum) values (99, 2, 42.10)");
		assertEquals("13", accounts(2, "", "", "", "", true, true, true, false, false));
		assertEquals("23", accounts(2, "", "", "", "", true, true, false, true, false));
		// After InsertPhoto with 3, the photo filter gives only account 3.
		DBAndroidActivity.db.InsertPhoto(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 3, 0, 0);
		assertEquals("3", accounts(2, "", "", "", "", true, true, false, false, true));
	}
}
