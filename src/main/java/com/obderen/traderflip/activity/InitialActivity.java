/*
 * Runs the app's launch sequence behind a splash layout. onCreate builds a retry dialog and calls
 * loadApp, which makes sure a per-install UUID is stored in shared preferences and then starts an
 * AsyncTask. The task shows the progress dialog, refreshes the global config from the network on a
 * worker thread, then dismisses the dialog on the main thread and picks where to go next. Users
 * with no access token go straight to HomeActivity. Others get listing alarms scheduled and go
 * through transitionToActivity, which reads the launch extras and opens either TradeActivity on
 * top of a HomeActivity back stack or plain HomeActivity. Every route out of onPostExecute ends in
 * finish(), so the splash screen does not stay on the back stack.
 */
package com.obderen.traderflip.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFJsonObjectRequest;
import com.obderen.traderflip.scheduler.AlarmReceiver;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * InitialActivity.java
 *
 * When the app starts up it displays a splash screen while loading, then opens either the
 * home screen or the activity targeted by the launch extras.
 *
 */
public class InitialActivity extends BaseActivity {
    private static final String TAG = "InitialActivity";
    /**
     * Built once in onCreate. Its Retry button starts a fresh loading task, and its negative
     * button closes this activity.
     */
    private AlertDialog mRetryDialog = null;

    ImageView bgImage, logoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        //Create dialogs
        mRetryDialog = getRetryDialog();

        // Loading starts straight from onCreate, so the splash layout set above is what the user
        // sees while the task runs.
        loadApp();
    }

    //region Lifecycle methods

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //endregion

    /**
     * Start the loading process
     */
    private void loadApp() {
        // The UUID is written before the loading task starts, so it is stored before any later
        // step of the launch runs.
        setUUID();

        Log.d(TAG, "Locale: " + Locale.getDefault().getISO3Country());
        // A new task is built on each call because an AsyncTask instance can be executed only
        // once.
        AsyncTask<Void, Void, Boolean> loadingTask = getLoadingTask();
        loadingTask.execute();
    }

    /**
     * Routes on the launch extras. No extras, no target key, or a target other than "trade" all
     * fall back to HomeActivity. For example, extras target=trade and object=abc start
     * HomeActivity and then TradeActivity with tradeId abc, so Back from the trade screen returns
     * home.
     */
    private void transitionToActivity() {
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            String subject = extras.getString("subject");
            String message = extras.getString("message");
            String target = extras.getString("target");
            String objectId = extras.getString("object");
            String role = extras.getString("role");

            // This null check must come before the switch, because switching on a null String
            // throws NullPointerException.
            if (target == null) {
                transitionToMain();
                finish();
                return;
            }

            Intent homeIntent = new Intent(this, HomeActivity.class);
            // addNextIntentWithParentStack also places any parent activities declared for
            // HomeActivity in the manifest ahead of it in the stack.
            TaskStackBuilder stack = TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(homeIntent);

            Intent notificationIntent = null;
            Bundle bundle = new Bundle();

            // Only "trade" is mapped here. Any other target leaves notificationIntent null, and
            // the else branch below then opens HomeActivity.
            switch (target) {

                case "trade":
                    notificationIntent = new Intent(this, TradeActivity.class);
                    bundle.putString("tradeId", objectId);
                    notificationIntent.putExtras(bundle);
                    break;
            }

            if (notificationIntent != null) {
                // getIntents returns the whole stack in order, and startActivities launches it at
                // once: only the last activity is shown, and the earlier ones form its back stack.
                Intent[] intents = stack.addNextIntentWithParentStack(notificationIntent).getIntents();
                startActivities(intents);
                finish();
            } else {
                transitionToMain();
                finish();
            }
        } else {
            transitionToMain();
            finish();
        }
    }

    private void showListing(String listingId) {
    }

    /**
     * The URL is the config's base URL plus account/me/listing_search/ plus the id, and a GET is
     * queued on the shared request queue. On error it logs and falls back to HomeActivity.
     */
    private void showSearch(String searchId) {
        String url = TFGlobal.getInstance(this).getConfig().getBaseUrl()
                + "account/me/listing_search/" + searchId;

        TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.GET, url,
                new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getLocalizedMessage(), error);
                transitionToMain();
                return;
            }
        });

        Log.d(TAG, "Adding request to queue: GET " + url);
        TFGlobal.getInstance(this).getRequestQueue().add(req);
    }

    /**
     * Requests exchange/ plus exchangeId in the same way as showSearch, with the same error
     * fallback to HomeActivity.
     */
    private void showExchange(String role, String tradeId, String exchangeId) {
        String url = TFGlobal.getInstance(this).getConfig().getBaseUrl()
                + "exchange/" + exchangeId;

        TFJsonObjectRequest req = new TFJsonObjectRequest(this, Request.Method.GET, url,
                new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getLocalizedMessage(), error);
                transitionToMain();
                return;
            }
        });

        Log.d(TAG, "Adding request to queue: GET " + url);
        TFGlobal.getInstance(this).getRequestQueue().add(req);
    }

    /**
     * Called directly on the launch routes and from the Volley error listeners in showSearch and
     * showExchange. Whichever path calls it, the finish() here closes the splash activity.
     */
    @Override
    protected void transitionToMain() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    /**
     * Constructs a new loading task which is used for non-UI work while the app loads: it
     * refreshes the config from the network.
     *
     * @return A new loading task
     */
    private AsyncTask<Void, Void, Boolean> getLoadingTask() {
        // onPreExecute and onPostExecute run on the main thread and doInBackground runs on a
        // worker thread, so the progress dialog is touched only in the first two.
        return new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // isFinishing is checked because showing a dialog for an activity that is going
                // away can throw a window error.
                if (!mProgressDialog.isShowing() && !isFinishing()) {
                    mProgressDialog.show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // The config refresh blocks while it waits for the server, so it runs here, off
                // the main thread.
                initGlobal();
                // This value reaches onPostExecute as needToRetry. With false, onPostExecute goes
                // straight to routing.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean needToRetry) {
                super.onPostExecute(needToRetry);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // With no access token, HomeActivity opens directly: no listing alarms are
                // scheduled and the launch extras are ignored.
                if (TFGlobal.getInstance(getApplicationContext()).getUser().getAccessToken() == null) {
                    transitionToMain();
                } else{
                    // The user's listing reminders are fetched again at most once a day.
                    new AlarmReceiver().setupListingAlarms(getApplicationContext());
                    // This reads the config after the refresh in doInBackground has returned.
                    int configVersion = TFGlobal.getInstance(getApplicationContext()).getConfig().getVersion();
                    Log.i(TAG, "Config version: " + String.valueOf(configVersion));
                    Log.i(TAG, "App version: 32");
                    transitionToActivity();
                }
            }

        };
    }

    /**
     * Gets the global app config from the network
     */
    private void initGlobal() {
        Log.d(TAG, "Loading configuration and initializing app");

        TFGlobal.getInstance(getApplicationContext()).getConfig().updateConfigFromNetwork();
    }

    /**
     * Retry builds and runs a new loading task instead of re-running the old one. The negative
     * button closes the splash activity, which ends this launch.
     */
    private AlertDialog getRetryDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.error_network)
                .setMessage(R.string.error_network_description)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        AsyncTask<Void, Void, Boolean> loadingTask = getLoadingTask();
                        loadingTask.execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
    }

    /**
     * "Update now" tries the store app's market: URI first. If no activity can handle it, it opens
     * the store web page for the same package, and the finally block dismisses the dialog in
     * either case. "Later" carries on with the normal launch routing.
     */
    private AlertDialog getUpdateDialog() {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.update_available)
                .setMessage(R.string.update_available_description)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id="
                                            + appPackageName)));
                        } finally {
                            dialog.dismiss();
                        }
                     }
                })
                .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        transitionToActivity();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .create();
    }

    //region Shared Preference checking
    private boolean shouldShowIntro() {
        //If this is the first launch the app, we should show the intro
        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        // The default is true, so a fresh install with no APP_LAUNCH key counts as a first launch
        // until completedShowIntro writes false.
        boolean appFirstTime = settings.getBoolean("APP_LAUNCH", true);
        Log.d(TAG, "App first launch: " + appFirstTime);
        return appFirstTime;
    }

    private void completedShowIntro() {
        //User finished the app intro, set the preference so it won't get shown again
        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("APP_LAUNCH", false);
        // apply writes to disk in the background, but the in-memory preferences already hold false
        // when it returns, so shouldShowIntro sees the change at once.
        editor.apply();
    }

    private void setUUID() {
        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        // A missing key gives the empty default, and then a random UUID is generated. Once one is
        // stored, later launches keep it unchanged.
        String uuid = settings.getString("APP_UUID", "");

        if (uuid.isEmpty()){
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("APP_UUID", UUID.randomUUID().toString());
            editor.apply();
        }
    }

    //endregion

}
