/*
 * Tests the main menu transfer against the FTP server run by StandIns. transfer() puts one
 * unexported photo, reading and track point in the local database and starts main. It can stop the
 * server, then clicks transfer and waits for the ok or error message. The upload test reads the
 * zip back and matches its table counts to the rows now marked Exported = 1. The other tests check
 * that a stopped server, a broken export.db or a blocked device folder each give the error
 * message.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandIns;

/** Main menu transfer, export.db zipped and uploaded to Import/<device id>/<date>/. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	private ActivityController<DBAndroidActivity> c;

	@After
	public void close() {
		// c stays null when a test fails before startMain, so nothing is closed then.
		if (c != null)
			c.pause().stop().destroy();
	}

	/** An unsent photo, reading and track point on the device, sent with the FTP stand-in up or down. */
	private void transfer(boolean serverUp) throws Exception {
		AppHost.inspector();
		// Exported = 0 makes each row one the transfer has still to send.
		AppHost.local("insert into AndroidPhotos (IDAccount, IDWorker, Photo, DateOfEvent, Lat, Lon, Exported)"
				+ " values (5, 101, x'FFD8FFD9', datetime('now', 'localtime'), 47.76, 27.93, 0)");
		AppHost.local("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, IDPlace, IDIndicationType,"
				+ " IDOperator, Exported) values (502, datetime('now', 'localtime'), 870, 2, 13, 101, 0)");
		AppHost.local("insert into AndroidTrackInfo (IDWorker, Lat, Lon, DateOfEvent, NRSAT, NRCOUNTS, Exported)"
				+ " values (101, 47.76, 27.93, datetime('now', 'localtime'), 100, 0, 0)");
		c = AppHost.startMain();
		DBAndroidActivity a = c.get();
		// The server is stopped after main has started, so only the transfer finds it down.
		if (!serverUp)
			StandIns.stop();
		shadowOf(a).clickMenuItem(R.id.transfer);
		String text = a.getString(serverUp ? R.string.mess_transfer_ok : R.string.mess_transfer_error);
		// The transfer finishes in the background, so the dialog text is polled until it equals
		// the expected message.
		AppHost.until(() -> AppHost.dialogMessage().equals(text));
	}

	@Test
	public void uploadsExportZipAndMarksWhatItHolds() throws Exception {
		transfer(true);
		// The upload lands under Import/<android_id>, in exactly one folder whose name starts with
		// today's yyyy-MM-dd.
		File[] folders = new File(StandIns.ftpHome(), "Import/" + DBAndroidActivity.android_id).listFiles();
		assertEquals(1, folders.length);
		assertTrue(folders[0].getName().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		File exported = new File(AppHost.SERVER, "uploaded.db");
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(folders[0], "export.zip").toPath()))) {
			assertEquals("export.db", zip.getNextEntry().getName());
			// The zip's first entry must be export.db. It is copied out to uploaded.db, because
			// SQLite opens only plain files.
			Files.copy(zip, exported.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(exported.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		long photos = DatabaseUtils.queryNumEntries(db, "AndroidImportPhotos");
		long readings = DatabaseUtils.queryNumEntries(db, "AndroidImportCounterIndications");
		long points = DatabaseUtils.queryNumEntries(db, "AndroidImportTrackInfo");
		db.close();
		assertEquals(1, photos);
		// One photo was sent, and it must be the one local photo now flagged. The reading and
		// track point counts must likewise equal their flagged local rows.
		assertEquals(photos, AppHost.localCount("from AndroidPhotos where Exported = 1"));
		assertEquals(readings, AppHost.localCount("from AndroidCounterIndications where Indication = 870 and Exported = 1"));
		assertEquals(points, AppHost.localCount("from AndroidTrackInfo where Exported = 1 and NRCOUNTS = 0 and IDTrackInfo > 10"));
	}

	@Test
	public void failedUploadMarksNothing() throws Exception {
		transfer(false);
		// With the server down, no local photo is marked exported.
		assertEquals(0, AppHost.localCount("from AndroidPhotos where Exported = 1"));
	}

	private void send(int message) throws Exception {
		shadowOf(c.get()).clickMenuItem(R.id.transfer);
		String text = c.get().getString(message);
		AppHost.until(() -> AppHost.dialogMessage().equals(text));
	}

	/**
	 * Edits the card's export.db in place and closes it at once, before main or the transfer uses
	 * it.
	 */
	private static void exportDb(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppHost.GAZOVIK, "export.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql);
		db.close();
	}

	@Test
	public void aFailedExportLeavesTheNextTransferWorking() throws Exception {
		AppHost.inspector();
		// Renaming the photo import table makes the first transfer fail. Renaming it back must let
		// the next transfer succeed, so the failed run leaves nothing that blocks it.
		exportDb("alter table AndroidImportPhotos rename to Photos");
		c = AppHost.startMain();
		send(R.string.mess_transfer_error);
		exportDb("alter table Photos rename to AndroidImportPhotos");
		send(R.string.mess_transfer_ok);
	}

	@Test
	public void refusedUploadIsReportedAsAnError() throws Exception {
		AppHost.inspector();
		// a file where the device's folder would be: the server can make no folder for the upload
		new File(StandIns.ftpHome(), "Import/" + AppHost.deviceId()).createNewFile();
		c = AppHost.startMain();
		send(R.string.mess_transfer_error);
	}
}
