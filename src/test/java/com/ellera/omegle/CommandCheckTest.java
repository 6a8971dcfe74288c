/*
 * Checks when the command check is scheduled after boot. Each test shifts the default time zone so
 * the local hour has a chosen value, then sends BOOT_COMPLETED so CommandCheckerReceiver schedules
 * an alarm. It then reads that alarm's time: two hours ahead before eight in the evening, eleven
 * the next morning after that, or a saved future time kept unchanged.
 */
package com.ellera.omegle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CommandCheckTest {

    private static final long HOUR = 3600_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * The tests change the JVM default time zone, so it is restored after each one.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Boots where the local time is at the given hour; answers when the next check is due.
     */
    private Calendar bootAtLocalHour(int hour) {
        // Picks a whole-hour offset from UTC in the range -12..11 that makes the local hour equal
        // hour; for example, hour 21 at 03 UTC gives (21-3+12) mod 24 - 12 = -6.
        int offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).getHour() + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)));
        // Idling runs the receiver, which schedules the next check alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        return next;
    }

    @Test
    public void beforeEightPmTheCheckComesTwoHoursLaterAndItsAlarmSchedulesTheNext() {
        long expected = Instant.now().toEpochMilli() + 2 * HOUR;
        // A minute of slack is allowed, because the expected time is read before the boot runs.
        assertTrue(Math.abs(bootAtLocalHour(10).getTimeInMillis() - expected) < 60_000);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Firing the alarm reaches the receiver again, which reschedules the check, leaving
        // exactly one scheduled alarm.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void afterEightPmTheCheckComesTomorrowAtEleven() {
        Calendar next = bootAtLocalHour(21);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(11, next.get(Calendar.HOUR_OF_DAY));
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void aSavedFutureTimeIsKept() {
        long saved = Instant.now().toEpochMilli() + 5 * HOUR;
        // A time stored under SP_KEY_LASTCHECK that is still in the future is used as the alarm
        // time unchanged.
        app.getSharedPreferences("appnotificationlib_prefs", Context.MODE_PRIVATE).edit()
                .putLong("SP_KEY_LASTCHECK", saved).commit();
        assertEquals(saved, bootAtLocalHour(10).getTimeInMillis());
    }
}
