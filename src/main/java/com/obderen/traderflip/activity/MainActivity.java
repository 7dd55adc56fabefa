/*
 * Screen that lists recent trades and shows an unread-notification badge in the action bar.
 * onCreate sets up the drawer and requests the trade list once. The response is parsed into
 * TradeModel objects, and up to 32 of them are inflated into the recent_trades container. The
 * badge is refreshed on every resume and again when the options menu is created, because the badge
 * view is null until the menu exists. onStop cancels queued requests that carry this activity's
 * TAG.
 */
package com.obderen.traderflip.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFJsonObjectRequest;
import com.obderen.traderflip.model.CategoryObject;
import com.obderen.traderflip.model.NotificationModel;
import com.obderen.traderflip.model.PromotionObject;
import com.obderen.traderflip.model.TradeModel;

import java.text.NumberFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainActivity.java
 *
 * Activity showing the recent trades and the unread notification count
 */

public class MainActivity extends DrawerActivity {
    /**
     * Also used as the request-queue tag cancelled in onStop.
     */
    private static final String TAG = "MainActivity";

    NumberFormat nf;

    private Handler promoHandler;
    private Runnable promoTimerRunnable;
    private List<PromotionObject> mPromotionList;
    private List<CategoryObject> mCategories;
    private LinearLayout mCategoryLayout, mInternationalCatLayout;
    private boolean stopCarousel = false;
    private static final long promoTimer = 5000;

    private static final String SUGGESTION = "suggestion";
    private static final String SIMILAR = "similar";
    private static final String WHATS_NEW = "whatsNew";

    /**
     * Looked up only when the trade response arrives, so it stays null until then.
     */
    private LinearLayout mRecentTradesContainer;
    private LinearLayout mSuggestionsContainer;
    private LinearLayout mSimilarItemsContainer;
    private LinearLayout mFeaturedLayout;

    /**
     * Badge view from the action bar. It is null until onCreateOptionsMenu runs, and
     * updateNotificationNumber checks for that.
     */
    TextView notificationNumber;
    HorizontalScrollView bannerScrollView;

    //region Lifecycle methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // onCreateDrawer is called after setContentView, so the activity layout is in place when
        // the drawer setup runs.
        super.onCreateDrawer(savedInstanceState);

        // Trades are requested once per creation, not on every resume, so returning to this screen
        // keeps the list already shown.
        getFeatured();

        Log.d(TAG, "onCreated completed");
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Runs on every resume, including on return from NotificationsActivity, which the badge
        // opens.
        updateNotificationNumber();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
        // cancelAll(TAG) affects only requests whose tag equals this TAG, so requests queued by
        // other screens keep running.
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //endregion

    //region Menu inflation and events

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // The alert item uses a custom action view, so taps are handled by a listener on its
        // container and do not go through onOptionsItemSelected.
        View notifications = menu.findItem(R.id.action_alert).getActionView();
        notificationNumber = (TextView) notifications.findViewById(R.id.notification_number);
        RelativeLayout notificationContainer = (RelativeLayout) notifications.findViewById(R.id.notification_container);
        notificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, NotificationsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // onResume ran before the menu existed, so the badge is filled in here.
        updateNotificationNumber();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Hides the badge and skips the request for guests, for users with no profile, or when the
     * menu does not exist yet. Otherwise it fetches the notifications, counts the ones not marked
     * read, stores that count on the user profile and shows it. For example, 5 notifications with
     * 2 read give a badge of 3, and 0 unread hides the badge.
     */
    private void updateNotificationNumber() {
        if (TFGlobal.getInstance(getApplicationContext()).getUser().isGuest()
                || TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile() == null
                || notificationNumber == null) {
            if (notificationNumber != null) {
                notificationNumber.setVisibility(View.GONE);
            }
            return;
        }

        RestApi.getNotifications(this, new RestApiCallback() {
            @Override
            public void success(JSONArray data) {
                List<NotificationModel> alertList;
                int unread = 0;

                alertList = NotificationModel.parseNotifications(data);

                for (NotificationModel alertObject : alertList) {
                    if (!alertObject.getIsRead()){
                        unread++;
                    }
                }

                TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().setUnreadNotifications(unread);

                if (unread == 0) {
                    notificationNumber.setVisibility(View.GONE);
                } else {
                    notificationNumber.setVisibility(View.VISIBLE);
                    notificationNumber.setText(Integer.toString(unread));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    //endregion

    private void getFeatured() {
        // The URL is the config's base URL followed by "trade".
        String url = TFGlobal.getInstance(getApplicationContext()).getConfig().getBaseUrl()
                + "trade";

        // Request the recent trades from the provided URL.
        TFJsonObjectRequest frontProductReq = new TFJsonObjectRequest(this, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<TradeModel> trades;
                        try {
                            // toString(4) pretty-prints with a four-space indent and can throw
                            // JSONException, which the catch below handles along with parse
                            // errors.
                            VolleyLog.d("Response:%n %s", response.toString(4));
                            trades = TradeModel.parseTrades(response);
                            mRecentTradesContainer = (LinearLayout) findViewById(R.id.recent_trades);

                            // Old rows are cleared first, so a repeat response replaces the list
                            // instead of adding to it.
                            mRecentTradesContainer.removeAllViewsInLayout();
                            // The same layout is passed as both container and section, so its
                            // visibility depends on whether any trade rows were added. The 32 caps
                            // how many rows are shown.
                            createSuggestions(trades, mRecentTradesContainer, mRecentTradesContainer, 32);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
            }
        });

        frontProductReq.setForceMaxAge(900);

        Log.d(TAG, "Adding to queue: GET " + url);
        TFGlobal.getInstance(getApplicationContext()).getRequestQueue().add(frontProductReq);

    }

    /**
     * Inflates one view_trade row per trade, up to displaySize rows, fills in the description and
     * comment count, and adds the row to sectionView. containerView is shown only if sectionView
     * ends up with children. With 40 trades and displaySize 32, the loop stops after index 31.
     * With an empty list nothing is added, and the container is hidden unless sectionView already
     * had children.
     */
    private void createSuggestions(List<TradeModel> tradeModels, LinearLayout containerView, LinearLayout sectionView, int displaySize){
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (int i = 0; i < tradeModels.size() && i < displaySize; i++) {
            final TradeModel trade = tradeModels.get(i);
            // With attachToRoot false, the row is only inflated here; the addView call below is
            // what attaches it.
            View v = vi.inflate(R.layout.view_trade, mCategoryLayout, false);
            TextView tradeDescription = (TextView) v.findViewById(R.id.trade_description);
            TextView tradeCommentCount = (TextView) v.findViewById(R.id.trade_comment_count);

            tradeDescription.setText(trade.getDescription());
            tradeCommentCount.setText(String.valueOf(trade.getCommentCount()));

            sectionView.addView(v);
        }

        if (sectionView.getChildCount() > 0){
            containerView.setVisibility(View.VISIBLE);
        } else {
            containerView.setVisibility(View.GONE);
        }
    }
}
