/*
 * Handles each incoming push message that carries both a server_id and an event_id. It records the
 * pair in the default shared preferences under extra_server_id and extra_event_id. It then posts a
 * high-importance notification whose tap brings MainActivity to the front. The notification's
 * intent carries no extras, so the stored pair is the only record of which alarm arrived, and each
 * new message overwrites the last one.
 */
package com.lanbeza.urmetwebserver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the alarm push messages: stores the alarm's server and event for MainActivity to open,
 * and posts a notification that opens MainActivity.
 */
public class AlarmMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "alarms";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String serverId = data.get("server_id");
        String eventId = data.get("event_id");
        // A message missing either key is ignored: nothing is stored and no notification appears.
        if (serverId == null || eventId == null) return;

        // Long.parseLong throws NumberFormatException when server_id is not a decimal number, and
        // that happens before anything is stored; apply() writes the preferences asynchronously.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putLong("extra_server_id", Long.parseLong(serverId))
                .putString("extra_event_id", eventId)
                .apply();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on, and creating an existing channel id
        // again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.alarm_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every alarm, and
        // FLAG_IMMUTABLE is required when targeting API 31 and above.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification id is fixed (the channel id's hash), so each new alarm replaces the
        // previous notification instead of stacking beside it.
        manager.notify(CHANNEL_ID.hashCode(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_home)
                .setContentTitle(getString(R.string.alarm_notification_title))
                .setContentText(getString(R.string.alarm_notification_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
    }
}
