// Stand-in for the LittleFluffyLocationLibrary, which no registry serves: keeps the settings
// given to initialiseLibrary and starts or stops LocationBroadcastService, which does the work.
// The alarm flag is accepted but no AlarmManager wake-ups are set: fixes come only while the
// service runs.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

public class LocationLibrary {
	static final String TAG = "LittleFluffyLocation";

	static boolean debug;
	static String packageName;
	static long interval;
	static long maxAge;
	static boolean fineAccuracy;

	private LocationLibrary() {
	}

	public static void showDebugOutput(boolean showDebugOutput) {
		debug = showDebugOutput;
	}

	/**
	 * @param interval milliseconds between location updates
	 * @param maxAge a last known fix at most this old (milliseconds) is broadcast at once on start
	 * @param alarm accepted, not used
	 * @param packageName package the broadcasts are sent to, and the prefix of their action
	 * @throws UnsupportedOperationException when the device has neither a GPS nor a network provider
	 */
	public static void initialiseLibrary(Context context, long interval, long maxAge, boolean alarm, String packageName) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager == null ? null : manager.getAllProviders();
		if (providers == null || !(providers.contains(LocationManager.GPS_PROVIDER) || providers.contains(LocationManager.NETWORK_PROVIDER)))
			throw new UnsupportedOperationException("The device has no GPS or network location provider");
		LocationLibrary.interval = interval;
		LocationLibrary.maxAge = maxAge;
		LocationLibrary.packageName = packageName;
		log("initialised: interval " + interval + " ms, max age " + maxAge + " ms, package " + packageName);
	}

	public static void useFineAccuracyForRequests(boolean useFineAccuracy) {
		fineAccuracy = useFineAccuracy;
	}

	public static void startAlarmAndListener(Context context) {
		if (packageName == null) {
			Log.w(TAG, "startAlarmAndListener: library not initialised, nothing started");
			return;
		}
		context.startService(new Intent(context, LocationBroadcastService.class));
	}

	public static void stopAlarmAndListener(Context context) {
		context.stopService(new Intent(context, LocationBroadcastService.class));
	}

	static void log(String message) {
		if (debug)
			Log.d(TAG, message);
	}
}
