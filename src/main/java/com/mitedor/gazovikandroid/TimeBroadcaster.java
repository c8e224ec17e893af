/*
 * Receives broadcasts and ignores them; the public no-argument constructor lets the system create
 * it.
 */
package com.mitedor.gazovikandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimeBroadcaster extends BroadcastReceiver
{
       public TimeBroadcaster()
        {
        }
       
       @Override public void onReceive(Context context, Intent intent) {
       }
}
