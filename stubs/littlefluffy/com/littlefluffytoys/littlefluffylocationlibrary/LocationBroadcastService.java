// Stand-in for the LittleFluffyLocationLibrary, which no registry serves: while running, asks
// LocationManager for fixes (GPS when fine accuracy was asked for, else network) and broadcasts
// each one as a LocationInfo to the package given to LocationLibrary.initialiseLibrary.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class LocationBroadcastService extends Service {
	static final String EXTRA_LOCATION_INFO = "com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo";

	private LocationManager manager;
	private boolean listening;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			broadcast(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (LocationLibrary.packageName == null) {
			Log.w(LocationLibrary.TAG, "LocationBroadcastService: library not initialised, stopping");
			stopSelf();
			return START_NOT_STICKY;
		}
		manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager.getAllProviders();
		String provider = LocationLibrary.fineAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		if (!providers.contains(provider))
			provider = LocationLibrary.fineAccuracy ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		try {
			if (listening)
				manager.removeUpdates(listener);
			manager.requestLocationUpdates(provider, LocationLibrary.interval, 0f, listener, Looper.getMainLooper());
			listening = true;
			LocationLibrary.log("requesting " + provider + " updates every " + LocationLibrary.interval + " ms");

			Location last = manager.getLastKnownLocation(provider);
			if (last != null && System.currentTimeMillis() - last.getTime() <= LocationLibrary.maxAge)
				broadcast(last);
		} catch (SecurityException e) {
			Log.w(LocationLibrary.TAG, "No location permission: " + e.getMessage());
			stopSelf();
			return START_NOT_STICKY;
		} catch (IllegalArgumentException e) {
			Log.w(LocationLibrary.TAG, "No usable location provider: " + e.getMessage());
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (listening) {
			manager.removeUpdates(listener);
			listening = false;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(Location location) {
		LocationInfo info = new LocationInfo(location);
		LocationLibrary.log("broadcasting " + info);
		Intent intent = new Intent(LocationLibraryConstants.getLocationChangedPeriodicBroadcastAction());
		intent.setPackage(LocationLibrary.packageName);
		intent.putExtra(EXTRA_LOCATION_INFO, info);
		sendBroadcast(intent);
	}
}
