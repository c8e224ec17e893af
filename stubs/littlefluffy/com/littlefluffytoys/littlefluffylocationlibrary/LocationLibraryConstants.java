// Stand-in for the LittleFluffyLocationLibrary, which no registry serves: the action of the
// location broadcasts, built from the package name given to LocationLibrary.initialiseLibrary.
package com.littlefluffytoys.littlefluffylocationlibrary;

public class LocationLibraryConstants {
	private LocationLibraryConstants() {
	}

	public static String getLocationChangedPeriodicBroadcastAction() {
		String prefix = LocationLibrary.packageName != null ? LocationLibrary.packageName : "com.littlefluffytoys";
		return prefix + ".littlefluffylocationlibrary.LOCATION_CHANGED_PERIODIC";
	}
}
