package com.andreabaccega.appnotificationlib.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs on boot and when its own alarm fires; each time it schedules the next command check.
 */
public class CommandCheckerReceiver extends BroadcastReceiver {

	public static PendingIntent getPendingIntent(Context c) {
		return PendingIntent.getBroadcast(c, 0, new Intent(c, CommandCheckerReceiver.class), 0);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Utils.rescheduleCommandCheck(context);
	}
}
