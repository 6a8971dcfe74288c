/*
 * Schedules the next command-check alarm and stores its target time in private preferences. While
 * the stored time is still ahead it is reused as is, and only a past or missing time is
 * recomputed.
 */
package com.andreabaccega.appnotificationlib.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

class Utils {
	public static void rescheduleCommandCheck(Context c) {
		// With no stored value the default is now, which the clock read below normally does not
		// trail, so the first call takes the recompute branch.
		final long lastCheck = getSP(c).getLong("SP_KEY_LASTCHECK", System.currentTimeMillis());
		final PendingIntent pi = CommandCheckerReceiver.getPendingIntent(c);
		AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);

		if (lastCheck > System.currentTimeMillis()) {
			am.set(AlarmManager.RTC, lastCheck, pi);
		} else {
			Calendar calendar = Calendar.getInstance(Locale.getDefault());
			int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
			// Example: at 14:30 the next check is 16:30. At 21:15 it is 11:15 the next day, since
			// only the hour is set and the minutes are kept.
			if(currentHour<20) {
				//before 8 check after 2 hrs.
				calendar.add(Calendar.HOUR_OF_DAY, 2);
			}else{
				//after 8 check tomorrow at 11
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				calendar.set(Calendar.HOUR_OF_DAY, 11);
			}
			long timeInMillis = calendar.getTimeInMillis();
			SharedPreferences.Editor e = getSP(c).edit();
			e.putLong("SP_KEY_LASTCHECK", timeInMillis);
			e.commit();
			am.set(AlarmManager.RTC, timeInMillis, pi);
		}
	}

	public static SharedPreferences getSP(Context c) {
		return c.getSharedPreferences("appnotificationlib_prefs", Context.MODE_PRIVATE);
	}
}
