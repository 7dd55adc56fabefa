/*
 * Turns a fired expiration alarm into a notification for the user. onHandleIntent reads subject,
 * message and target from the Intent extras and falls back to string resources when they are
 * missing. It posts a notification that opens InitialActivity with the same values. It then
 * releases the wake lock that AlarmReceiver took through startWakefulService.
 */
package com.obderen.traderflip.scheduler;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.InitialActivity;

// An IntentService for handling the creation of the alarm notification
public class AlarmService extends IntentService {
    /**
     * A fixed ID means each new notification replaces the previous one instead of adding another.
     */
    private final static int NOTIFICATION_ID = 1;
    private final static String TAG = "AlarmService";

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String subject = null;
        String message = null;
        String target = null;

        Log.d(TAG, "Intent:" + intent);
        Bundle bundle = intent.getExtras();
        // With no extras, target stays null and is left out of the activity's extras below.
        if (bundle != null && ! bundle.isEmpty()) {
            Log.d(TAG, bundle.toString());
            // The default covers a missing key when other extras are present, and the null checks
            // below cover the case where the bundle is absent.
            subject = bundle.getString("subject", getString(R.string.alarm_listing_expiration_subject));
            message = bundle.getString("message", getString(R.string.alarm_listing_expiration_message));
            target = bundle.getString("target", "listing"); // use default value "listing" if nothing passed
        }

        if (subject == null) {
            subject = getString(R.string.alarm_listing_expiration_subject);
        }

        if (message == null) {
            message = getString(R.string.alarm_listing_expiration_message);
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getBaseContext())
                    .setSmallIcon(R.drawable.tf_logo)
                    .setContentTitle(subject)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentText(message)
                    .setAutoCancel(true);

        Intent resultIntent = new Intent(getApplicationContext(), InitialActivity.class);
        Bundle extras = new Bundle();
        extras.putString("subject", subject);
        extras.putString("message", message);
        if (target != null) {
            extras.putString("target", target);
        }
        resultIntent.putExtras(extras);
        // An existing InitialActivity instance is brought to the front instead of a new one being
        // stacked.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras with those of the latest notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT );

        builder.setContentIntent(resultPendingIntent);

        int defaults = 0;
        defaults = defaults | Notification.DEFAULT_LIGHTS;
        defaults = defaults | Notification.DEFAULT_VIBRATE;
        defaults = defaults | Notification.DEFAULT_SOUND;
        builder.setDefaults(defaults);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted before the wake lock is released, so the device cannot sleep
        // in between.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        AlarmReceiver.completeWakefulIntent(intent);
    }
}
