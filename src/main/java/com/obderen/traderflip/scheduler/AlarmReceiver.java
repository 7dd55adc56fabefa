/*
 * Schedules local notifications for the user's on-sale listings that are close to expiring, and
 * hands each fired alarm to AlarmService. setupListingAlarms asks the server for on-sale listings
 * at most once a day unless forced. A successful response goes through createExpireEvents, which
 * merges expirations into one event per UTC hour, and then through scheduleNotifications, which
 * cancels the previous alarms and registers one alarm per event. The ALARM_SCHEDULE preferences
 * hold the alarm count and the last setup time, which link one scheduling run to the next. When an
 * alarm fires, onReceive passes control to AlarmService while a wake lock is held.
 */
package com.obderen.traderflip.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFJsonObjectRequest;
import com.obderen.traderflip.model.ListingItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the target of the alarms and as the code that sets them, because every
 * PendingIntent it creates points back at this class.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

    private final static String TAG = "AlarmReceiver";

    /**
     * The minimum gap between server fetches is 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in
     * an int.
     */
    private final static int ALARM_SETUP_INTERVAL_MILLIS = 24*60*60*1000;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, AlarmService.class);
        // startWakefulService takes a wake lock that AlarmService releases through
        // completeWakefulIntent once the notification is posted.
        startWakefulService(context, service);
    }

    /**
     * This form is throttled: it fetches only when a day has passed since the last completed
     * scheduling.
     */
    public void setupListingAlarms( final Context context ) {
        setupListingAlarms(context, false);
    }

    public void setupListingAlarms( final Context context, boolean ignoreLastSetup ) {
        SharedPreferences prefs = context.getSharedPreferences("ALARM_SCHEDULE", Context.MODE_PRIVATE);
        long lastCheck = prefs.getLong("ALARM_SCHEDULE_TIMESTAMP", 0);
        long now = System.currentTimeMillis();
        // lastCheck defaults to 0, so the first call always fetches. The timestamp is written only
        // in scheduleNotifications, so an error or a non-SUCCESS response leaves it unchanged and
        // the next call fetches again.
        if (ignoreLastSetup || (now - lastCheck) >= ALARM_SETUP_INTERVAL_MILLIS) {
            Log.d(TAG, "ignoreLastSetup = "+ignoreLastSetup + ", time elapsed since last check: " + (now-lastCheck));

            // Asks the server for up to 20 of the user's on-sale listings.
            String url = TFGlobal.getInstance(context).getConfig().getBaseUrl() + "listing/mine?status=onsale&limit=20";
            TFJsonObjectRequest req = new TFJsonObjectRequest(context,
                    url, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.d(TAG, "Response: " + response.toString(4));
                        // Any other status is ignored, so the existing alarms and the stored
                        // timestamp stay as they were.
                        if (response.getString("status").equals("SUCCESS")) {
                            // Parse the response and set up alarms for onsale listings in the response
                            List<ListingItem> onsaleList = ListingItem.parseMyListings(response);
                            AlarmReceiver.this.scheduleNotifications(context, onsaleList);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error: " + error.getMessage());
                }
            }
            );
            Log.d(TAG, "Adding request to queue: GET "+url);
            // The request runs asynchronously, so this method returns before any alarm is
            // scheduled.
            TFGlobal.getInstance(context).getRequestQueue().add(req);
        }

        // in any case, make sure we've enabled BOOT event receiver to
        // set up notifications after reboot
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Replaces the whole alarm set. Request codes 0..count-1 from the previous run are cancelled,
     * new alarms get codes 0..n-1, and n is stored so the next run can cancel them.
     */
    private void scheduleNotifications(Context context, List<ListingItem> onsaleList) {
        Log.d(TAG, "Schedule listing expire notification");
        Intent intent = new Intent(context, AlarmReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences("ALARM_SCHEDULE", Context.MODE_PRIVATE);

        // Cancel old notification schedules
        int count = prefs.getInt("ALARM_SCHEDULE_COUNT", 0);
        for (int i=0; i<count; i++) {
            // Cancellation matches on request code and Intent filter equality, which ignores
            // extras. This Intent, built before the extras are added, therefore matches the alarms
            // that were set with extras.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, i, intent, 0);
            alarmManager.cancel(alarmIntent);
            Log.d(TAG, "canceled alarm "+i);
        }

        // Set alarm for the onsale listing notifications
        Bundle bundle = new Bundle();
        bundle.putString("subject", context.getString(R.string.alarm_listing_expiration_subject));
        bundle.putString("message", context.getString(R.string.alarm_listing_expiration_message));
        bundle.putString("target", "listing");
        // Every alarm carries the same extras, and only the request code tells them apart.
        intent.putExtras(bundle);

        count = 0;
        if (onsaleList.size() > 0) {
            ArrayList<ListingExpireEvent> events = createExpireEvents(onsaleList);
            Iterator<ListingExpireEvent> it = events.iterator();
            while (it.hasNext()) {
                ListingExpireEvent event = it.next();
                Log.d(TAG, "Setup alarm "+count+": "+event);
                // getInterval does not recognise "oneoff" and returns 0 for it, so each alarm
                // fires once.
                scheduleEvent( context, event, count, "oneoff", alarmManager, intent );
                count++;
            }
        }

        // Update alarm stats
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ALARM_SCHEDULE_COUNT", count);
        // Written even when the list is empty, because an empty result still counts as a completed
        // setup for the daily throttle.
        editor.putLong("ALARM_SCHEDULE_TIMESTAMP", System.currentTimeMillis());
        editor.apply();
    }

    private void scheduleEvent(Context context, ListingExpireEvent event, int number, String repeatInterval, AlarmManager alarmManager, Intent intent) {
        Log.d(TAG, "Event"+event);
        // Determine repeating interval based on the given interval name
        long recurrMillis = getInterval( event.mExpireTimeMillis, repeatInterval );
        long alarmMillis = event.mExpireTimeMillis;
        if (alarmMillis < System.currentTimeMillis()) {
            alarmMillis += recurrMillis;
        }

        // A result of 0 from getInterval means the name was not recognised, and it gives a
        // one-shot alarm.
        if (recurrMillis <= 0) {
            // Alarm happens once only
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    alarmMillis,
                    PendingIntent.getBroadcast(context, number, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                );
            Log.d(TAG, "scheduled alarm once "+number+": "+(new Date(alarmMillis)).toString());
        } else {
            // Alarm repeats based on the specified interval
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    alarmMillis,
                    recurrMillis,
                    PendingIntent.getBroadcast(context, number, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                );
            Log.d(TAG, "scheduled alarm recurring ("+recurrMillis+") "+number+": "+(new Date(alarmMillis)).toString());
        }

    }

    // Calculates interval based on the given interval name
    private long getInterval(long timeMillis, String interval) {
        // Stays 0 for any name other than the four handled below.
        long recurrMillis = 0;

        if (interval.equals("dailies")) {
            recurrMillis = DateUtils.DAY_IN_MILLIS;
        } else if (interval.equals("weeklies")) {
            recurrMillis = DateUtils.WEEK_IN_MILLIS;
        } else {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeMillis);

            // Month and year lengths come from the calendar at timeMillis. For example, adding a
            // month to 31 January lands on the last day of February, so the interval is 28 or 29
            // days.
            if (interval.equals("monthlies")) {
                cal.add(Calendar.MONTH, 1);
                recurrMillis = cal.getTime().getTime() - timeMillis;
            } else if (interval.equals("yearlies")) {
                cal.add(Calendar.YEAR, 1);
                recurrMillis = cal.getTime().getTime() - timeMillis;
            }
        }

        return recurrMillis;
    }

    /**
     * Groups expirations by UTC hour and keeps only the latest expiry for each hour, so one alarm
     * covers every listing that ends in that hour. For example, listings expiring at 14:05 and
     * 14:50 UTC on the same day share the key ending in 14 and give one alarm at 14:50.
     */
    private ArrayList<ListingExpireEvent> createExpireEvents(List<ListingItem> onsaleList) {
        long now = System.currentTimeMillis();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
        df.setTimeZone(TimeZone.getTimeZone("Zulu"));
        HashMap<String,ListingExpireEvent> eventMap = new HashMap<String,ListingExpireEvent>();

        Iterator<ListingItem> it = onsaleList.iterator();
        while (it.hasNext()) {
            ListingItem item = it.next();
            Log.d(TAG, "Check expiration for listing "+item.getId());
            Date listExpireDate = item.getExpireDateTime();
            if (listExpireDate != null) {
                long listExpireTime = listExpireDate.getTime();
                // Listings with no expiry date, or with one already in the past, are skipped.
                if (listExpireTime >= now) {
                    String dateKey = df.format(listExpireDate);
                    ListingExpireEvent event = new ListingExpireEvent(dateKey, listExpireTime);
                    Log.d(TAG, "Expiration: "+event.toString());
                    ListingExpireEvent oldEvent = eventMap.get(dateKey);
                    if (oldEvent != null) {
                        // replace the existing event only if the new expiration is later
                        if (event.mExpireTimeMillis > oldEvent.mExpireTimeMillis) {
                            eventMap.put(dateKey, event);
                        }
                    } else {
                        // Add new event to list
                        eventMap.put(dateKey, event);
                    }
                }
            }
        }

        // The order is HashMap iteration order, not chronological, and the request codes assigned
        // later follow that order.
        return new ArrayList<ListingExpireEvent>(eventMap.values());
    }

    private long generateTestExpiration() {
        long now = System.currentTimeMillis();
        // nextInt(120) returns 0..119, so the result is 0 to 119 whole seconds after now, using a
        // Random seeded with the current time.
        long random = 1000 * (new Random(now)).nextInt(120);
        return now+random;
    }

    /**
     * Pairs the hour key with the exact expiry time, which becomes the alarm time.
     */
    private class ListingExpireEvent {
        long mExpireTimeMillis;
        String mDateKey;

        public ListingExpireEvent(String dateKey, long expireTimeMillis) {
            mExpireTimeMillis = expireTimeMillis;
            mDateKey = dateKey;
        }

        @Override
        public String toString() {
            return mDateKey + ": " + mExpireTimeMillis;
        }
    }
}
