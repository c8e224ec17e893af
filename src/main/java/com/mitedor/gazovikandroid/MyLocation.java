package com.mitedor.gazovikandroid;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

/**
 * Listens to the GPS (and to the network provider while the GPS has no fix) and hands each fix to
 * the LocationResult given to init, until terminate is set; the next callback after that stops
 * all listening. nrsat and nrcounts follow the GPS satellite status.
 */
public class MyLocation {
	private static final String TAG = "Gazovik MyLocation";
	// A network fix is handed on only when the GPS has given none for this long.
	private static final long GPS_SILENCE = 2 * Constants.UPDATE_INTERVAL;

	public volatile boolean terminate = false;
	// Satellites used in the last fix, and satellites seen.
	public int nrsat = 0;
	public int nrcounts = 0;

	private LocationManager lm;
	private LocationResult locationResult;
	private long lastGpsFix = -1;
	private GnssStatus.Callback gnssCallback;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
		public abstract void gotLocationInfo(LocationInfo location);
	}

	public void init(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		request(LocationManager.GPS_PROVIDER, locationListenerGps);
		request(LocationManager.NETWORK_PROVIDER, locationListenerNetwork);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			gnssCallback = new GnssStatus.Callback() {
				@Override
				public void onSatelliteStatusChanged(GnssStatus status) {
					if (stopIfTerminated())
						return;
					int used = 0;
					for (int i = 0; i < status.getSatelliteCount(); i++) {
						if (status.usedInFix(i))
							used++;
					}
					nrsat = used;
					nrcounts = status.getSatelliteCount();
				}
			};
			try {
				lm.registerGnssStatusCallback(gnssCallback, new Handler(Looper.getMainLooper()));
			} catch (SecurityException e) {
				Log.e(TAG, "GNSS status: " + e.toString());
			}
		}
	}

	private void request(String provider, LocationListener listener) {
		try {
			lm.requestLocationUpdates(provider, Constants.UPDATE_INTERVAL, 0, listener, Looper.getMainLooper());
		} catch (SecurityException e) {
			Log.e(TAG, provider + ": " + e.toString());
		} catch (IllegalArgumentException e) {
			// The device has no such provider.
			Log.e(TAG, provider + ": " + e.toString());
		}
	}

	/**
	 * Once terminate is set, removes every listener and returns true.
	 */
	private boolean stopIfTerminated() {
		if (!terminate)
			return false;
		if (lm != null) {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
			if (gnssCallback != null)
				lm.unregisterGnssStatusCallback(gnssCallback);
			lm = null;
		}
		return true;
	}

	LocationListener locationListenerGps = new SimpleListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (stopIfTerminated())
				return;
			lastGpsFix = SystemClock.elapsedRealtime();
			locationResult.gotLocation(location);
		}
	};

	LocationListener locationListenerNetwork = new SimpleListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (stopIfTerminated())
				return;
			if (lastGpsFix < 0 || SystemClock.elapsedRealtime() - lastGpsFix > GPS_SILENCE)
				locationResult.gotLocation(location);
		}
	};

	/**
	 * Devices before API 30 call these methods without default bodies, so they are written out.
	 */
	private static abstract class SimpleListener implements LocationListener {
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
