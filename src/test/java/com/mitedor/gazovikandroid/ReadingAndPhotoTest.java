/*
 * Robolectric tests for an account's General tab: saving a reading, deleting today's reading and
 * taking a photo, all through the screen. It also covers, without the screen, the consumption
 * limits and the back-dating of a new reading, the stop of the reading transfer after repeated
 * failures, and deleting a reading by its shown date. The screen tests open the main screen,
 * search, and open a row of the list, then act on the DetailAccountActivity.instance shown there.
 * The camera is played by writing a picture to the path its intent asks for. Every controller a
 * test opens is kept in a field so that @After closes them all.
 */
package com.mitedor.gazovikandroid;

import static com.mitedor.gazovikandroid.AccountHost.local;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandIns;

/**
 * A new reading, deleting today's own reading and a photo, on an account's General tab; then the
 * rules they rest on: consumption limits, back-dating, the transfer's stop after failures, the delete's date.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AccountHost.RealTabActivity.class, AccountHost.RealTabHost.class, AccountHost.RealTabSpec.class,
		AccountHost.Children.class })
public class ReadingAndPhotoTest {
	// Counts today's reading of 1230 on counter 501, the reading row 0 of the list already has;
	// both the server and the local base are asked.
	static final String TODAYS = "select count(*) from AndroidCounterIndications where IDCounter = 501 and Indication = 1230";
	// Tests that call only AccountHost.main leave list and tabs null when @After runs.
	ActivityController<DBAndroidActivity> main;
	ActivityController<ListAccountsActivity> list;
	ActivityController<ViewInfoAccount> tabs;

	/** Opens a row of the Elizaveta list: 0 is 100001 (today's reading by this worker), 1 is 100002 (last 845). */
	DetailAccountActivity open(int row) throws Exception {
		main = AccountHost.main();
		list = AccountHost.search(main.get(), 1, R.id.btnSearch);
		tabs = AccountHost.open(list.get(), row);
		// The tabs host the detail screen, so the test reaches it through its static instance and
		// not through the controller.
		return (DetailAccountActivity) DetailAccountActivity.instance;
	}

	/** The camera's part: a picture at the path its intent names, then RESULT_OK to the screen that asked. */
	void takePhoto() throws Exception {
		// The tab activity started the camera, so the result has to go back to it.
		Activity asked = tabs.get();
		Intent camera = shadowOf(asked).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture must exist at the EXTRA_OUTPUT path before the result arrives, because the
		// screen reads it from there.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
				new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(asked).receiveResult(camera, Activity.RESULT_OK, null);
	}

	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work started by the button finish before the test checks its results.
		AppHost.idle();
	}

	@After
	public void closeScreens() {
		AccountHost.close(tabs, list, main);
	}

	@Test
	public void newReadingIsCheckedSavedAndSent() throws Exception {
		DetailAccountActivity d = open(1);
		View save = d.findViewById(R.id.btnAddIndication);
		// Saving with no reading type picked is stopped with a toast.
		save.performClick();
		AppHost.idle();
		assertEquals(d.getString(R.string.select_indication_type), ShadowToast.getTextOfLatestToast());
		((RadioButton) d.findViewById(R.id.radio0)).setChecked(true);
		save.performClick();
		// A type but no value brings up a warning dialog, which is then closed.
		assertEquals(d.getString(R.string.warning_insert_indication), AppHost.dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		((EditText) d.findViewById(R.id.edIndication)).setText("945");
		save.performClick();
		AppHost.idle();
		// A value with no photo is refused.
		assertEquals(d.getString(R.string.mess_no_foto_ind), ShadowToast.getTextOfLatestToast());
		// The refused tries leave place 2's IndicationCounts summing to 1 and store no 945 row.
		assertEquals("1|0", local("select sum(Counts) || '|' || (select count(*) from AndroidCounterIndications where "
				+ "Indication = 945) from IndicationCounts where IDPlace = 2"));

		d.findViewById(R.id.button).performClick();
		takePhoto();
		// The static count of unsent readings, noted before saving so the test can wait for it to
		// drop by one.
		int unsent = DBAndroidActivity.CountIndications;
		save.performClick();
		// 945 over the last 845 is 100, large enough to need a confirmation.
		assertEquals(d.getString(R.string.really_insert_max_indication), AppHost.dialogMessage());
		yes();
		assertEquals(d.getString(R.string.ok_insert_indication), AppHost.dialogMessage());
		AppHost.until(() -> DBAndroidActivity.CountIndications == unsent - 1);
		// The stored quantity is 945 − 845 = 100, and the row is marked exported once it has been
		// sent.
		assertEquals("100", local("select Quantity from AndroidCounterIndications where Indication = 945 and Exported = 1"));
		assertTrue(StandIns.runQuery("select Quantity from AndroidCounterIndications where Indication = 945").contains(">100<"));
	}

	@Test
	public void todaysReadingIsDeletedOnTheServerThenHere() throws Exception {
		DetailAccountActivity d = open(0);
		// The delete button shows only for a reading the worker took today.
		assertEquals(View.VISIBLE, d.findViewById(R.id.btnDeleteIndication).getVisibility());
		d.findViewById(R.id.btnDeleteIndication).performClick();
		yes();
		assertEquals(d.getString(R.string.ok_delete_indication), AppHost.dialogMessage());
		// The server has no copy left, and then the local copy is gone too.
		assertTrue(StandIns.runQuery(TODAYS).contains(">0<"));
		assertEquals("0", local(TODAYS));
	}

	@Test
	public void readingStaysWhenTheServerCannotDelete() throws Exception {
		DetailAccountActivity d = open(0);
		// With the server stopped the server delete fails, so the local row must stay.
		StandIns.stop();
		d.findViewById(R.id.btnDeleteIndication).performClick();
		yes();
		assertEquals(d.getString(R.string.error_delete_indication), AppHost.dialogMessage());
		assertEquals("1", local(TODAYS));
	}

	@Test
	public void photoFromTheMenuIsStoredShownAndOpened() throws Exception {
		DetailAccountActivity d = open(1);
		shadowOf(d).clickMenuItem(R.id.make_photo);
		takePhoto();
		assertEquals("1", local("select count(*) from AndroidPhotos where IDAccount = 2 and IDWorker = 101 and Exported = 0"));
		Gallery gallery = (Gallery) d.findViewById(R.id.gallery1);
		assertEquals(1, gallery.getAdapter().getCount());
		// The gallery needs a measure and layout before it has child views to long-press.
		gallery.measure(0, 0);
		gallery.layout(0, 0, 480, 200);
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(0), 0, 0);
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		// A long press opens a dialog showing the picture at full size.
		assertNotNull(((ImageView) full.findViewById(R.id.fullimage)).getDrawable());
	}

	static void reading(String counter, String date, int indication) {
		// The counter is pasted into the SQL as written, so "null" stores a NULL counter.
		local("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, IDPlace, IDIndicationType,"
				+ " IDOperator, Exported) values (" + counter + ", '" + date + "', " + indication + ", 5, 13, 101, 0)");
	}

	static String dateOf(long reading) {
		return local("select date(DateOfRemoval) from AndroidCounterIndications where IDCounterIndication = " + reading);
	}

	@Test
	public void limitsOfANewReadingAndItsDateAfterAnOpenClosingMonth() throws Exception {
		main = AccountHost.main();
		int month = Calendar.getInstance().get(Calendar.MONTH);
		// With a second argument of true the limit is 1500 from January to March and October to
		// December, and 500 in the other months; with false it is 31.
		assertEquals(month <= Calendar.MARCH || month >= Calendar.OCTOBER ? 1500 : 500, new DetailAccountActivity().GetConsumption(true));
		assertEquals(31, new DetailAccountActivity().GetConsumption(false));

		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// The date a back-dated reading should get: the last day of the month before this one.
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		Date closing = DBAndroidActivity.ClosingDate;
		// The closing date is moved to the first of the month before. In January getMonth() − 1 is
		// −1, which Date rolls over to December of the year before.
		DBAndroidActivity.ClosingDate = new Date(closing.getYear(), closing.getMonth() - 1, 1);
		// While that earlier closing date is set, a new reading is dated at the end of last month.
		long back = DBAndroidActivity.db.insertIndication(5, 2080, 505, 13, 2071, 100, 0);
		// The real closing date is put back before anything else reads it.
		DBAndroidActivity.ClosingDate = closing;
		assertEquals(day.format(last.getTime()), dateOf(back));
		// With the usual closing date a new reading gets today's date.
		assertEquals(day.format(new Date()), dateOf(DBAndroidActivity.db.insertIndication(5, 2081, 505, 13, 2071, 100, 0)));
	}

	@Test
	public void transferStopsAfterSixFailuresInARow() throws Exception {
		main = AccountHost.main();
		// Five readings with no counter, each of which fails to transfer.
		for (int i = 0; i < 5; i++)
			reading("null", "2026-01-10 10:00:00", 2000);
		reading("505", "2026-01-10 11:00:00", 2101);
		DBAndroidActivity.db.TransferIndications(null);
		// After five failures the transfer still reaches 2101 and sends it.
		assertEquals("1", local("select Exported from AndroidCounterIndications where Indication = 2101"));
		// A sixth failing row is added while the five failed rows are still unsent.
		reading("null", "2026-01-10 10:00:00", 2000);
		reading("505", "2026-01-10 12:00:00", 2102);
		DBAndroidActivity.db.TransferIndications(null);
		// This pass meets six failures and stops, so 2102 stays unsent.
		assertEquals("0", local("select Exported from AndroidCounterIndications where Indication = 2102"));
	}

	@Test
	public void deleteFindsTheReadingByItsShownDate() throws Exception {
		main = AccountHost.main();
		reading("505", "2026-01-10 10:30:00", 2101);
		reading("505", "2026-01-10 00:30:00", 2102);
		// The date is given as the screen shows it, day.month.year with a 24-hour time, and each
		// call deletes exactly one row.
		assertEquals(1, DBAndroidActivity.db.deleteIndicationFull(0, "5", "2101", "505", "13", "10.01.2026 10:30:00"));
		// 00:30 checks that an hour just after midnight matches as well.
		assertEquals(1, DBAndroidActivity.db.deleteIndicationFull(0, "5", "2102", "505", "13", "10.01.2026 00:30:00"));
	}
}
