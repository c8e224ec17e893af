/*
 * Starts DBAndroidActivity whenever a broadcast reaches it. FLAG_ACTIVITY_NEW_TASK is needed
 * because a receiver's context is not an activity.
 */
package com.mitedor.gazovikandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SimpleBroadcater extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        
        Intent i = new Intent(context, DBAndroidActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
