package com.mitedor.gazovikandroid;

import android.app.Application;
import android.util.Log;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

public class GazovikApplication extends Application
{
  @Override
  public void onCreate()
  {
    super.onCreate();

    Log.d("GazovikApplication", "onCreate()");

    LocationLibrary.showDebugOutput(true);
    // Or use LocationLibrary.showDebugOutput(false) to disable debug console output (in ADB)
    
    if (UseLittleFluffy){
    try
    {
        // We specify the following:
        // * A 60 second interval between location updates
        // * A 2 minute - 120 second - maximum age on a location retrieved from the PASSIVE_PROVIDER
        //
        // Finally we specify "com.mitedor.gazovikandroid" as the package name to use for the broadcast intent
       
        LocationLibrary.initialiseLibrary(getBaseContext(), 60 * 1000, 2 * 60 * 1000,true, "com.mitedor.gazovikandroid");

        // Use "fine" accuracy for requesting locations

        LocationLibrary.useFineAccuracyForRequests(true);
    }
    catch (UnsupportedOperationException ex)
    {
        Log.d("GazovikApplication", "UnsupportedOperationException thrown - the device doesn't have any location providers");
    }
    }
  }

  @Override
  public void onTerminate()
  {
    Log.d("GazovikApplication", "onTerminate()");
    super.onTerminate();
  }

  private static boolean UseLittleFluffy=true;
}
