/*
 * Turns incoming Firebase data messages into a system notification, unless the ENABLE_NOTIF flag
 * in the app's named preferences is false; a missing flag counts as enabled. From Android O on,
 * the DEFAULT_NOTIFICATIONS channel is created before the builder posts to that same channel id.
 * The subject, message, target, object and role fields of the data map are copied into the extras
 * of an intent for InitialActivity, which the notification fires when tapped. Every notification
 * is posted under one fixed id, so a new message replaces the one already shown instead of adding
 * another. A message's notification payload is only logged.
 */
package com.obderen.traderflip.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.InitialActivity;

import java.util.Map;

public class FCMListenerService extends FirebaseMessagingService {

    private static final String TAG = "FCMListenerService";

    /**
     * Fetched lazily, either in setupChannels or just before notify, and shared by both.
     */
    private NotificationManager notificationManager;
    /**
     * A single fixed id, so each notify call replaces the previous notification from this service.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The channel id must match on the builder and on the created channel, or on Android O and
     * later the notification is not shown.
     */
    private static final String ADMIN_CHANNEL_ID ="DEFAULT_NOTIFICATIONS";

    /**
     * Called when message is received.
     *
     * @param message RemoteMessage received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.getFrom();
        Map<String, String> data = message.getData();

        SharedPreferences preferences = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        boolean enabledNotifs = preferences.getBoolean("ENABLE_NOTIF", true);
        if (enabledNotifs == true) {
            // Runs for every shown message, before the builder posts to this channel; creating a
            // channel that already exists does not reset the user's settings for it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setupChannels();
            }

            Log.d(TAG, "From: " + message.getFrom());

            // Check if message contains a data payload.
            if (message.getData().size() > 0) {
                Log.d(TAG, "Message data payload: " + message.getData());

                // A key missing from the data map yields null; only subject gets a default, so a
                // missing message leaves the body empty.
                String subject = data.get("subject");
                String msg = data.get("message");
                String targetType = data.get("target");
                String targetObj = data.get("object");
                String targetRole = data.get("role");

                if (subject == null || subject.isEmpty()) {
                    subject = "Traderflip";
                }

                // With CLEAR_TOP, if InitialActivity is already in the task, the activities above
                // it are finished and it receives these extras.
                Intent notificationIntent = new Intent(this, InitialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("subject", subject);
                bundle.putString("message", msg);
                bundle.putString("target", targetType);
                bundle.putString("object", targetObj);
                bundle.putString("role", targetRole);
                notificationIntent.putExtras(bundle);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Request code 0 and FLAG_CANCEL_CURRENT make the new PendingIntent cancel the
                // previous one, so a tap always delivers the extras of the latest message.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Before Android O, NotificationCompat ignores the channel id and the sound set
                // here applies; from O on, the channel's settings decide how it alerts.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ADMIN_CHANNEL_ID)
                        .setSmallIcon(R.drawable.tf_logo)
                        .setContentTitle(subject)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, builder.build());

            }

            // Check if message contains a notification payload.
            if (message.getNotification() != null) {
                // Only the body is logged; no notification is built here from a notification
                // payload.
                Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
            }
        }

    }

    /**
     * Builds the default channel from string and color resources, with lights and vibration on; it
     * needs API 26, and the only caller checks that first.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels(){
        CharSequence adminChannelName = getString(R.string.notifications_admin_channel_name);
        String adminChannelDescription = getString(R.string.notifications_admin_channel_description);

        NotificationChannel adminChannel;
        // Default importance, which makes sound and vibrates. From Android O the channel decides
        // how the notification alerts, and the system ignores later importance changes to an
        // existing channel.
        adminChannel = new NotificationChannel(ADMIN_CHANNEL_ID, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(getColor(R.color.app_primary));
        adminChannel.enableVibration(true);
        // Reuses the manager if an earlier message already fetched it.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // getSystemService can return null, in which case no channel is created.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }
}
