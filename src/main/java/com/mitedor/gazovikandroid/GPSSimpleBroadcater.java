/*
 * Broadcast receiver that accepts intents and takes no action on any it receives.
 */
package com.mitedor.gazovikandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GPSSimpleBroadcater extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) 
    {
    } 
}
