// Stand-in for the Urban Airship SDK (not available in this build): the receiver pushes arrive at.
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.UAirship;

/**
 * Takes the push broadcast "com.google.android.c2dm.intent.RECEIVE" (its extras are the push)
 * and hands it to the push manager once the Airship flies.
 */
public class GCMPushReceiver extends BroadcastReceiver {

	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction()) && UAirship.isFlying()) {
			UAirship.shared().getPushManager().deliver(context, new PushMessage(intent.getExtras()));
		}
	}
}
