/*
 * Receives location broadcasts carrying a Location under BackgroundLocationService.EXTRA_LOCATION
 * and appends every fix to a log file. It passes on only fixes accurate to 50 metres or better.
 * When the main activity instance exists, such a fix goes to that instance's locationResult
 * callback. Otherwise getlocation stores it in the static fields of DBAndroidActivity and writes a
 * GPS row with battery state to the database.
 */
package com.mitedor.gazovikandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class LocationReceiver extends BroadcastReceiver {
	MyLocation.LocationResult locationResult; 
	DBAndroidActivity inst;
	private String TAG = "Location receiver";
	public LocationReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Location loc = (Location)intent.getExtras().get(BackgroundLocationService.EXTRA_LOCATION);
		System.out.println("Latitude:" + loc.getLatitude() + ", Longitude:" + loc.getLongitude() 
                + ", Accuracy:" + loc.getAccuracy() + ", Provider:" + loc.getProvider());
		appendLog(""+DateFormat.getDateTimeInstance().format(new Date()) + ": Latitude:" + loc.getLatitude() + ", Longitude:" + loc.getLongitude() 
                + ", Accuracy:" + loc.getAccuracy() + ", Provider:" + loc.getProvider(),Constants.LOCATION_FILE);
        // getAccuracy() is in metres, so a fix of 50.0 passes and one of 50.1 is dropped after
        // being logged.
        if (loc.getAccuracy() <= 50.0f) {
        	 inst = DBAndroidActivity.instance();
        	 if (inst != null){
        	   locationResult = inst.locationResult;
        	   if (locationResult != null)
        		   locationResult.gotLocation(loc);
        	} else 
        	{
        		System.out.println("null activity");
        		getlocation(context, loc);               
        	}
        }
	}
	
	public void getlocation(Context context, Location loc){
		if (loc != null){
			
        	DBAndroidActivity.Lon = loc.getLongitude();
			String Text = "Longitude: " +  DBAndroidActivity.Lon;
			Log.v(TAG, Text);
			DBAndroidActivity.Lat =  loc.getLatitude();
			Text = "Latitude: " +  DBAndroidActivity.Lat;
			DBAndroidActivity.NrSat = 100;
			DBAndroidActivity.NrCounts = 0;
			Log.v(TAG, Text);
			// The row is written only when the database exists and no export, import, download,
			// app update or export thread is running; otherwise the fix is kept only in Lat and
			// Lon.
			if (DBAndroidActivity.db != null && !DBAndroidActivity.db.export && !DBAndroidActivity.db.importdb && !DBAndroidActivity.download && !DBAndroidActivity.UpdateApp && !DBAndroidActivity.export_thread) {
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// Passing a null receiver returns the current sticky battery intent without
				// registering anything.
				Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);

				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// For example, level 45 and scale 100 give 0.45, which the insert below stores as
				// Math.round(45.0) = 45.
				float batteryPct = level / (float)scale;
				
				
				// How are we charging?
				int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
				boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
				boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
			
				// Stays null when the device runs on battery or charges from any source other than
				// USB or AC.
				String ChargeStat = null;
				if (usbCharge)
					ChargeStat = "USB";
				else
					if (acCharge)
							ChargeStat = "AC";
				 
			
	        	DBAndroidActivity.db.insertGPS(DBAndroidActivity.Lat, DBAndroidActivity.Lon, DBAndroidActivity.NrSat, DBAndroidActivity.NrCounts, Math.round(batteryPct*100),  ChargeStat); 
				
	    		// A transfer is started only when the TransferGPS flag is false.
	    		if (!DBAndroidActivity.db.TransferGPS) {
	        		
	        		DBAndroidActivity.db.TransferGPS();
	        	 
	        	}
			}
			else
				Log.v(TAG, "Not insert because updating, exporting...");
		}
		
	}

    /**
     * Creates the file if needed and opens it in append mode, so each call adds one line; I/O
     * errors are printed and otherwise ignored.
     */
    public void appendLog(String text, String filename)
    {       
       File logFile = new File(filename);
       if (!logFile.exists())
       {
          try
          {
             logFile.createNewFile();
          } 
          catch (IOException e)
          {
             e.printStackTrace();
          }
       }
       try
       {
          //BufferedWriter for performance, true to set append to file flag
          BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
          buf.append(text + "\n");
          buf.close();
       }
       catch (IOException e)
       {
          e.printStackTrace();
       }
    }

}
