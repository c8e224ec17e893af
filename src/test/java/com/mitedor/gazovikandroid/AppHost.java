package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.server.StandIns;

/**
 * The host's part for the tests: what a device gives the app (a mounted card, granted
 * permissions, Wi-Fi connected, GPS on), the stand-ins of stubs/server with their shipped data,
 * and the company's registration of this device in the test's own copy of the local base.
 */
final class AppHost {
	static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	static final File GAZOVIK = new File(SDCARD, "gazovik");
	static final File SERVER = new File("target/standin").getAbsoluteFile();
	/** The device id the app computes on this host (read once from a first start). */
	private static String deviceId;

	private AppHost() {
	}

	/**
	 * A device with a card, permissions, Wi-Fi and GPS, the stand-ins fresh and no local files; the
	 * clock in the company's zone, which the app itself sets (CheckAutoDate), so that the stand-ins'
	 * dates and the app's agree on the day.
	 */
	static void device() throws IOException {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		deleteTree(SDCARD);
		GAZOVIK.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		wifi(true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		StandIns.start(SERVER);
	}

	static void wifi(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(connected ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
		shadowOf(info).setBSSID(connected ? "02:00:00:00:01:00" : null);
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		shadowOf(wifiManager).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
						connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true,
						connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The files a first start downloads: the stand-in's base and export template. */
	static void baseFiles() throws IOException {
		Files.copy(new File(SERVER, "balti-gaz.tmp").toPath(), new File(GAZOVIK, "balti-gaz.db").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(StandIns.ftpHome(), "Update/export.db").toPath(), new File(GAZOVIK, "export.db").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** The device id the app computes here; a first start behind the licence check shows it. */
	static String deviceId() {
		if (deviceId == null) {
			ActivityController<DBAndroidActivity> c = Robolectric.buildActivity(DBAndroidActivity.class).setup();
			deviceId = DBAndroidActivity.android_id;
			c.pause().stop().destroy();
		}
		return deviceId;
	}

	/** The company registers this device as operator IDWorkerAndroid of worker IDWorker. */
	static void register(int idWorkerAndroid, int idWorker) {
		String id = deviceId();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(GAZOVIK, "balti-gaz.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("insert into AndroidOperators (IDWorkerAndroid, IDWorker, ID) values (?, ?, ?)",
				new Object[] { idWorkerAndroid, idWorker, id });
		db.close();
	}

	/** A registered inspector's device (operator 1001, worker 101) with its base in place. */
	static void inspector() throws IOException {
		device();
		baseFiles();
		register(1001, 101);
	}

	static ActivityController<DBAndroidActivity> startMain() {
		ActivityController<DBAndroidActivity> c = Robolectric.buildActivity(DBAndroidActivity.class).setup();
		idle();
		return c;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background tasks post their results). */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			idle();
		}
	}

	/**
	 * Opens this main-menu item's list with its load held back, turns the screen, and checks that
	 * the old progress dialog closed; the load then fills the new screen's list.
	 */
	static void turnWhileLoading(int item, Class<? extends ListActivity> screen) throws Exception {
		inspector();
		List<Runnable> loads = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add); // the loads still running
		ActivityController<DBAndroidActivity> main = startMain();
		shadowOf(main.get()).clickMenuItem(item);
		ActivityController<? extends ListActivity> list = Robolectric
				.buildActivity(screen, shadowOf(main.get()).getNextStartedActivity()).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		list.recreate();
		assertFalse(progress.isShowing());
		for (Runnable load : new ArrayList<Runnable>(loads))
			load.run();
		until(() -> list.get().getListAdapter() != null);
		list.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	/** The message of the dialog on screen, "" when there is none. */
	static String dialogMessage() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return "";
		TextView message = (TextView) d.findViewById(android.R.id.message);
		return message == null ? "" : message.getText().toString();
	}

	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	/** Runs SQL on the device's local base (the test's own copy). */
	static void local(String sql, Object... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(GAZOVIK, "balti-gaz.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		db.execSQL(sql, args);
		db.close();
	}

	/** The number of rows of the local base that the query's from/where part selects. */
	static long localCount(String fromWhere) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(GAZOVIK, "balti-gaz.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		long n = android.database.DatabaseUtils.longForQuery(db, "select count(*) " + fromWhere, null);
		db.close();
		return n;
	}

	/** Presses a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog on screen. */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	/** The battery as the system's sticky ACTION_BATTERY_CHANGED tells it (scale 100). */
	static void battery(int level, int plugged) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}

	/** Runs the service the app started (Robolectric only records startService). */
	static <T extends Service> ServiceController<T> startedService(Class<T> service) {
		Intent intent;
		do
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
		if (intent == null)
			throw new AssertionError(service.getSimpleName() + " was not started");
		return Robolectric.buildService(service, intent).create().startCommand(0, 1);
	}

	/** A GPS fix a minute after the last one, to the location listeners registered. */
	static void fix(double lat, double lon, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		idle();
	}
}
