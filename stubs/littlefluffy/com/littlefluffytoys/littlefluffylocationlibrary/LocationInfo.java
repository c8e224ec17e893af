// Stand-in for the LittleFluffyLocationLibrary, which no registry serves: one location fix, sent
// as a Serializable extra of the location broadcast.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.location.Location;

import java.io.Serializable;

public class LocationInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public float lastLat;
	public float lastLong;
	/** Radius in metres; Integer.MAX_VALUE when the fix carries no accuracy. */
	public int lastAccuracy;
	public String lastProvider;

	LocationInfo(Location location) {
		lastLat = (float) location.getLatitude();
		lastLong = (float) location.getLongitude();
		lastAccuracy = location.hasAccuracy() ? Math.round(location.getAccuracy()) : Integer.MAX_VALUE;
		lastProvider = location.getProvider();
	}

	@Override
	public String toString() {
		return "LocationInfo: lat " + lastLat + ", long " + lastLong + ", accuracy " + lastAccuracy + " m, provider " + lastProvider;
	}
}
