package com.mitedor.gazovikandroid;

/**
 * Defines app-wide constants
 */
public final class Constants {

    /**
     * These paths have no leading slash, so Java resolves them against the process working
     * directory.
     */
    public static final String LOG_FILE = "sdcard/log.txt";
    public static final String LOCATION_FILE = "sdcard/location.txt";

    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    private static final int UPDATE_INTERVAL_IN_SECONDS = 60;
    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL =
            MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // The fastest update frequency, in seconds
    private static final int FASTEST_INTERVAL_IN_SECONDS = 1;
    // A fast frequency ceiling in milliseconds
    public static final long FASTEST_INTERVAL =
            MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;

    // Prevents instantiation
    private Constants() {
	// Thrown so that even reflective calls to the private constructor cannot create an instance.
	throw new AssertionError();
    }

}
