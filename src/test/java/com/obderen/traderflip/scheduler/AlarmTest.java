/*
 * Follows trade expiry reminders from scheduling to notification. A splash start with a signed-in
 * user who has a trade schedules one RTC_WAKEUP alarm at the trade's expiry and enables
 * BootReceiver. Firing the alarm starts a service whose intent is run through AlarmService, which
 * posts the reminder, and a boot broadcast schedules the alarm again. Reminders are fetched from
 * the server at most once a day, tracked by ALARM_SCHEDULE_TIMESTAMP, so a closed trade's reminder
 * is dropped only by the next day's fetch.
 */
package com.obderen.traderflip.scheduler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.InitialActivity;
import com.obderen.traderflip.lib.Helper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reminders before the user's trades expire: set at start, shown when they fire, set again after
 * a reboot.
 */
public class AlarmTest extends AppTest {

    /**
     * Robolectric's view of the alarm service, used to list and fire scheduled alarms.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private List<ScheduledAlarm> waitForAlarms(final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls for an exact count, so the same helper also waits for alarms to be
                // removed.
                return alarms().getScheduledAlarms().size() == count;
            }
        });
        return alarms().getScheduledAlarms();
    }

    private void launch() throws Exception {
        // Runs the splash screen, which is where the app schedules reminders.
        splash(new Intent(context, InitialActivity.class));
    }

    @Test
    public void theStartSetsAReminderAtTheTradesExpiryWhichShowsWhenItFiresAndABootSetsItAgain() throws Exception {
        JSONObject trade = publishTrade(signUp("lister"), "rl", "steam", "rl-octane");
        signIn("lister");

        launch();

        ScheduledAlarm alarm = waitForAlarms(1).get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time is the trade's expired timestamp in milliseconds.
        assertEquals(Helper.parseDateTime(trade.getString("expired")).getTime(), alarm.getTriggerAtMs());
        // BootReceiver is enabled once a reminder is set, so the boot broadcast can reach it.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context, BootReceiver.class)));

        // Firing removes the alarm from the schedule, hence the wait for zero.
        alarms().fireAlarm(alarm);
        waitForAlarms(0);
        // Robolectric only records started services, so the recorded intent is run through
        // AlarmService by hand.
        Intent wakeful = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(AlarmService.class, wakeful).handleIntent();
        Notification reminder = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(context.getString(R.string.alarm_listing_expiration_subject), shadowOf(reminder).getContentTitle());
        // Tapping the reminder leads to target listing.
        assertEquals("listing", shadowOf(reminder.contentIntent).getSavedIntent().getStringExtra("target"));

        // the reboot cleared the alarm; the day since the last fetch has not passed
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(alarm.getTriggerAtMs(), waitForAlarms(1).get(0).getTriggerAtMs());
    }

    @Test
    public void remindersAreFetchedOnceADayAndTheNextFetchDropsAClosedTradesReminder() throws Exception {
        String sid = signUp("closer");
        JSONObject trade = publishTrade(sid, "rl", "steam", "rl-octane");
        signIn("closer");
        launch();
        waitForAlarms(1);
        // The trade is closed only on the server, and the app keeps its reminder until its next
        // fetch.
        api("PUT", "trade/" + trade.getString("id"), "{\"status\":\"closed\"}", sid);

        launch();
        // Half a second gives this second launch time to change the alarms before checking that
        // one is still set.
        Thread.sleep(500);
        assertEquals(1, waitForAlarms(1).size());

        // a day later
        context.getSharedPreferences("ALARM_SCHEDULE", Context.MODE_PRIVATE).edit()
                .putLong("ALARM_SCHEDULE_TIMESTAMP", System.currentTimeMillis() - 86400000L).commit();
        // Backdating the stored timestamp by 86400000 ms, one day, lets this launch fetch again,
        // and since the closed trade gets no reminder the count drops to zero.
        launch();
        waitForAlarms(0);
    }
}
