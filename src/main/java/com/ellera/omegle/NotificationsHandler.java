/*
 * Collects the latest stranger messages and a disconnect flag, then posts or removes a single
 * status-bar notification that reopens MainActivity. Callers add messages or mark a disconnect,
 * call fire to post, and call cancelNotification or resetState to clear. fire reads the current
 * state each time and rebuilds the whole notification. Sound and vibration come from two flags in
 * shared preferences.
 */
package com.ellera.omegle;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.ellera.omegle.activities.MainActivity;

public class NotificationsHandler {

    private Context mCtx;
    private FixedSizeStrangerMessagesHolder events;
    /**
     * Once set, fire shows the disconnect text instead of messages until resetState clears it.
     */
    private boolean strangerDisconnected = false;

    public NotificationsHandler(Context ctx) {
        mCtx = ctx;
        clearEvents();
    }

    public void resetState() {
        strangerDisconnected = false;
        clearEvents();
    }

    public void addReceivedMessage(String prefix, String msg) {
        events.addMsg(prefix + msg);
    }

    public void addReceivedMessage(String msg) {
        addReceivedMessage("Stranger: ", msg);
    }

    public void onStrangerDisconnected() {
        strangerDisconnected = true;
    }

    public void fire() {
        Intent toStart = new Intent(mCtx, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        toStart.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        toStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pI = PendingIntent.getActivity(mCtx, 1, toStart, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mCtx);

        notificationBuilder
                .setTicker(mCtx.getString(R.string.app_name) + " event")
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pI)
                .setSmallIcon(R.drawable.ic_launcher);

        if (strangerDisconnected) {
            notificationBuilder
                    .setContentTitle(mCtx.getString(R.string.stranger_disconnected))
                    .setContentText(mCtx.getString(R.string.stranger_left_the_conversation));
        } else {

            notificationBuilder
                    .setContentTitle(mCtx.getString(R.string.new_messages_from_stranger))
                    .setContentText(events.getMsgAt(0));

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < events.getCurLength(); i++) {
                sb.append(events.getMsgAt(i));
                sb.append('\n');
            }

            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sb));

        }

        // Both preferences default to true, so unset settings give DEFAULT_ALL; with both off only
        // the lights are used.
        if (isVibrationEnabled() && isSoundEnabled()) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        } else if (isVibrationEnabled()) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        } else if (isSoundEnabled()) {
            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
        } else {
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
        }

        NotificationManager nM = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is shared with cancelNotification, so each fire replaces the previous
        // notification and cancel removes it.
        nM.notify(1, notificationBuilder.build());

    }

    public void cancelNotification() {
        NotificationManager nM = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        nM.cancel(1);
    }

    private boolean isVibrationEnabled() {
        SharedPreferences sP = mCtx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return sP.getBoolean("vibration", true);
    }

    private boolean isSoundEnabled() {
        SharedPreferences sP = mCtx.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return sP.getBoolean("audio", true);
    }

    public void clearEvents() {
        events = new FixedSizeStrangerMessagesHolder();
    }

    /**
     * Ring buffer of the last five messages, read newest first.
     */
    private static class FixedSizeStrangerMessagesHolder {

        private String[] msgs;
        private int last;

        public FixedSizeStrangerMessagesHolder() {
            msgs = new String[5];
            last = -1;
        }

        public String getMsgAt(int idx) {
            // After seven adds last is 6 and the length is 5, so index 0 reads slot 1 (the seventh
            // message) and index 4 reads slot 2 (the third).
            return (idx >= getCurLength()) ? null : msgs[(last - idx) % msgs.length];
        }

        public void addMsg(String msg) {
            // Pre-increments last and overwrites the oldest slot once five messages are held.
            msgs[++last % msgs.length] = msg;
        }

        public int getCurLength() {
            return Math.min(msgs.length, last + 1);
        }

    }

}
