package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The accounts list and an account's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AccountHost.RealTabActivity.class, AccountHost.RealTabHost.class, AccountHost.RealTabSpec.class,
		AccountHost.Children.class })
public class AccountsTest {
	// Held in fields so closeScreens can close whatever a test opened; AccountHost.close skips
	// nulls.
	ActivityController<DBAndroidActivity> main;
	ActivityController<ListAccountsActivity> list;
	ActivityController<ViewInfoAccount> tabs;

	// A ListView makes its row views only during layout. Measuring with unspecified size and then
	// laying out at 480 by 800 leaves room for the rows checked.
	static View row(ListView v, int i) {
		v.measure(0, 0);
		v.layout(0, 0, 480, 800);
		return v.getChildAt(i);
	}

	/** The texts of these views, joined by "|". */
	static String texts(View v, int... ids) {
		String[] t = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			t[i] = ((TextView) v.findViewById(ids[i])).getText().toString();
		return String.join("|", t);
	}

	String header(int i) {
		// Returns null when the row has no header view.
		View h = row(list.get().getListView(), i).findViewById(R.id.message_item_when_header);
		return h == null ? null : ((TextView) h).getText().toString();
	}

	int icon(int i) {
		// Gives the drawable's source resource id, to compare with R.drawable values.
		return shadowOf(((ImageView) row(list.get().getListView(), i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	@After
	public void closeScreens() {
		// Closes children before parents: tabs, then list, then main.
		AccountHost.close(tabs, list, main);
	}

	@Test
	public void listShowsRowsGroupsAndOpensTheTappedAccount() throws Exception {
		main = AccountHost.main();
		((EditText) main.get().findViewById(R.id.edFIO)).setText("agro");
		// Searches location 0 with the name filter "agro". The first row should show a red, bold
		// account number and the cancel icon.
		list = AccountHost.search(main.get(), 0, R.id.btnSearch);
		TextView forecast = (TextView) row(list.get().getListView(), 0).findViewById(R.id.ACCOUNT);
		assertEquals("100004", forecast.getText().toString());
		assertEquals(Color.RED, forecast.getCurrentTextColor());
		assertEquals(Typeface.BOLD, forecast.getTypeface().getStyle());
		assertEquals(R.drawable.cancel, icon(0));
		AccountHost.close(list);

		((EditText) main.get().findViewById(R.id.edFIO)).setText("");
		list = AccountHost.search(main.get(), 1, R.id.btnSearch);
		assertEquals(R.drawable.ok, icon(0));
		assertEquals(R.drawable.cancel, icon(1));
		TextView toggle = (TextView) list.get().findViewById(R.id.TitleImg);
		// The first click groups rows by address and shows "+". Rows 0 and 1 share a street, so
		// only rows 0 and 2 carry headers.
		toggle.performClick();
		assertEquals("+", toggle.getText().toString());
		assertEquals("str. Centrala, 3", header(0));
		assertNull(header(1));
		assertEquals("str. Livezilor, 10", header(2));
		// A second click ungroups the rows, and the headers go.
		toggle.performClick();
		assertNull(header(0));
		shadowOf(list.get().getListView()).performItemClick(2);
		assertEquals(ViewInfoAccount.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());
		// Tapping row 2 stores that account's id, 3, before the start.
		assertEquals(3, ListAccountsActivity.uid);
	}

	@Test
	public void tabsShowTheAccountAndStepWithWrapAround() throws Exception {
		main = AccountHost.main();
		list = AccountHost.search(main.get(), 1, R.id.btnSearch);
		tabs = AccountHost.open(list.get(), 2);
		DetailAccountActivity d = (DetailAccountActivity) DetailAccountActivity.instance;
		SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy");
		Calendar month = Calendar.getInstance();
		// Day 1 is set before stepping back a month, so the month step never clamps a 31st. The
		// closing date is then day 1 of this month, and the expected date is day 5 of the month
		// before.
		month.set(Calendar.DAY_OF_MONTH, 1);
		String closing = day.format(month.getTime());
		month.add(Calendar.MONTH, -1);
		month.set(Calendar.DAY_OF_MONTH, 5);
		assertEquals("Popa Gheorghe Ion|Livezilor; |10; ||420.75; |0.00; |420.75|Neidentificat||3310|"
				+ day.format(month.getTime()) + "; |Datorie", texts(d.getWindow().getDecorView(), R.id.txtVwFIO,
						R.id.txtVwStreetName, R.id.txtVwHouse, R.id.txtVwContract, R.id.txtVwSaldo, R.id.txtVwPayments, R.id.txtVwRest, R.id.txtVwCounter,
						R.id.txtVwCounterSealNumber, R.id.txtVwCounterIndication, R.id.txVwDisconnectionDate,
						R.id.txVwDisconnectionReason));
		// The expected message joins the counter-type text with the seal text twice.
		d.findViewById(R.id.ImageNoInfo).performClick();
		assertEquals(d.getString(R.string.no_info_type_counter) + d.getString(R.string.no_info_seal_counter)
				+ d.getString(R.string.no_info_seal_counter), AppHost.dialogMessage());
		// Tapping the balance shows the date of this month's closing.
		d.findViewById(R.id.txtVwSaldo).performClick();
		assertEquals(d.getString(R.string.saldo_from) + " " + closing, AppHost.dialogMessage());
		// Switching tabs starts ObjectsAccountActivity through the Children shadow, which fills
		// its static accounts list.
		tabs.get().getTabHost().setCurrentTab(1);
		assertEquals(1, ObjectsAccountActivity.accounts.getCount());
		assertEquals("Aragaz|Gefest 3200|GC-30114", texts(row(ObjectsAccountActivity.accounts, 0), R.id.TYPEOBJECTNAME,
				R.id.OBJECTNAME, R.id.SERIAL));
		tabs.get().getTabHost().setCurrentTab(2);
		// This is the tab's content root; the notes TextView sits inside its first child, the
		// ScrollView.
		ViewGroup notes = (ViewGroup) tabs.get().getTabHost().getCurrentView().findViewById(android.R.id.content);
		assertEquals("Deconectat pentru datorie.", ((TextView) ((ViewGroup) notes.getChildAt(0)).getChildAt(0)).getText());

		// Next from account 3 wraps around to account 1.
		tabs.get().findViewById(R.id.btnNextAccount).performClick();
		assertEquals(1, ListAccountsActivity.uid);
		AccountHost.close(tabs);
		// The next press starts a new ViewInfoAccount, which is built from that intent after the
		// old one closes.
		tabs = Robolectric.buildActivity(ViewInfoAccount.class, shadowOf((Activity) tabs.get()).getNextStartedActivity()).setup();
		d = (DetailAccountActivity) DetailAccountActivity.instance;
		assertEquals("004512 " + d.getString(R.string.from) + " 12.04.2019|-12.30; |150.00; |113.60|4471", texts(d.getWindow().getDecorView(),
				R.id.txtVwContract, R.id.txtVwCorrection, R.id.txtVwPayments, R.id.txtVwRest, R.id.txtVwCounterSealNumber));
		// An account without a disconnection hides that block.
		assertEquals(View.GONE, d.findViewById(R.id.laDisconnection).getVisibility());
		// Previous from account 1 wraps back to account 3.
		tabs.get().findViewById(R.id.btnPrevAccount).performClick();
		assertEquals(3, ListAccountsActivity.uid);
	}

	@Test
	public void swipeLeftToRightShowsThePreviousTab() throws Exception {
		main = AccountHost.main();
		list = AccountHost.search(main.get(), 1, R.id.btnSearch);
		tabs = AccountHost.open(list.get(), 2);
		tabs.get().getTabHost().setCurrentTab(1);
		// Calls the swipe handler directly instead of faking a gesture.
		tabs.get().onLeftToRightSwipe();
		assertEquals(0, tabs.get().getTabHost().getCurrentTab());
	}

	@Test
	public void objectsCarryTheJoinedAddress() throws Exception {
		main = AccountHost.main();
		list = AccountHost.search(main.get(), 1, R.id.btnSearch);
		tabs = AccountHost.open(list.get(), 0);
		tabs.get().getTabHost().setCurrentTab(1);
		// The list's item is a Cursor on row 0, so the column is read by name.
		Cursor o = (Cursor) ObjectsAccountActivity.accounts.getItemAtPosition(0);
		assertEquals("s. Elizaveta, str. Centrala 3 ap.1", o.getString(o.getColumnIndexOrThrow("Address")));
	}
}
