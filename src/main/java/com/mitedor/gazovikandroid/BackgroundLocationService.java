/*
 * Turns location fixes into explicit broadcasts. onCreate registers one Forwarder per provider and
 * onDestroy removes both, so updates last exactly as long as the started service. A provider that
 * fails to register is only logged, and the other keeps running.
 */
package com.mitedor.gazovikandroid;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Started by DBAndroidActivity when UseGooglePlay is set: asks the GPS and network providers for
 * a fix every Constants.UPDATE_INTERVAL and sends each fix to LocationReceiver, as the Parcelable
 * extra it reads. Stopping the service stops the updates.
 */
public class BackgroundLocationService extends Service {
	private static final String TAG = "Gazovik LocationService";
	static final String EXTRA_LOCATION = "com.google.android.location.LOCATION";

	private LocationManager locationManager;
	/**
	 * Kept in fields so that onDestroy can hand removeUpdates the same instances it registered.
	 */
	private final LocationListener gpsListener = new Forwarder();
	private final LocationListener networkListener = new Forwarder();

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		request(LocationManager.GPS_PROVIDER, gpsListener);
		request(LocationManager.NETWORK_PROVIDER, networkListener);
	}

	private void request(String provider, LocationListener listener) {
		try {
			// From API 31, the LocationRequest form lets FASTEST_INTERVAL cap how often fixes
			// arrive. Older devices pass a minimum distance of 0, so only time throttles updates.
			// Both paths deliver on the main thread.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				LocationRequest request = new LocationRequest.Builder(Constants.UPDATE_INTERVAL)
						.setMinUpdateIntervalMillis(Constants.FASTEST_INTERVAL)
						.build();
				locationManager.requestLocationUpdates(provider, request, getMainExecutor(), listener);
			} else
				locationManager.requestLocationUpdates(provider, Constants.UPDATE_INTERVAL, 0, listener, Looper.getMainLooper());
		} catch (SecurityException e) {
			// Without the location permission, this provider is skipped and the service stays up.
			Log.e(TAG, provider + ": " + e.toString());
		} catch (IllegalArgumentException e) {
			// The device has no such provider.
			Log.e(TAG, provider + ": " + e.toString());
		}
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(gpsListener);
		locationManager.removeUpdates(networkListener);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only through startService.
		return null;
	}

	private class Forwarder implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// The explicit component makes LocationReceiver the only recipient.
			Intent intent = new Intent(BackgroundLocationService.this, LocationReceiver.class);
			intent.putExtra(EXTRA_LOCATION, location);
			sendBroadcast(intent);
		}

		// Devices before API 30 call these without default bodies.
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
