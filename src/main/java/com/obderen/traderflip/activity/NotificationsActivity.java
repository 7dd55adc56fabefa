/*
 * Lists the user's notifications. They are loaded from the REST API each time the activity starts
 * or the list is swiped to refresh, and a placeholder entry of type "dummy" is shown when none
 * come back. Tapping a real entry marks it read on the server and, at the same time, fetches its
 * trade and opens TradeActivity with it. A long press asks for confirmation and then deletes the
 * entry. mNotificationList holds the latest fetched entries, and the adapter is refilled from it
 * after each fetch or delete. For signed-in users, each fetch also stores the unread count in
 * shared preferences.
 */
package com.obderen.traderflip.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.obderen.traderflip.R;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.NotificationModel;
import com.obderen.traderflip.model.TradeModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the swipe listener itself, so onRefresh below runs when the user pulls the list down.
 */
public class NotificationsActivity extends DrawerActivity implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "NotificationsActivity";

    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private NotificationAdapter mNotificationAdapter;
    /**
     * Replaced by a newly parsed list on every fetch; deletes remove from it and the adapter is
     * then refilled from it.
     */
    private List<NotificationModel> mNotificationList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below, which return views from
        // it.
        setContentView(R.layout.activity_notifications);

        super.onCreateDrawer(savedInstanceState);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_container);
        mListView = (ListView) findViewById(R.id.news_list);

        mNotificationList = new ArrayList<>();
        mNotificationAdapter = new NotificationAdapter(this, mNotificationList);
        mListView.setAdapter(mNotificationAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                final NotificationModel notif = mNotificationAdapter.getItem(position);
                // The placeholder has no trade behind it, so taps on it do nothing.
                if (!notif.getType().equals("dummy")) {
                    // Both requests start together, and opening the trade does not wait for the
                    // read mark; the trade screen opens only when getTrade succeeds.
                    markNotificationRead(notif, view);
                    RestApi.getTrade(NotificationsActivity.this, notif.getTradeId(), new RestApiCallback() {
                        @Override
                        public void success(JSONObject data) {
                            Intent intent = new Intent(NotificationsActivity.this, TradeActivity.class);
                            TradeModel trade = new TradeModel(data);
                            intent.putExtra("tradeModel", trade);
                            startActivity(intent);
                        }
                    });
                }
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // The item is captured now, and the delete request later removes this same item, so
                // a refresh or another delete in between cannot make it remove a different one.
                final NotificationModel notif = mNotificationAdapter.getItem(position);

                // The dialog takes its context from the root view of the pressed row.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
                builder.setTitle(R.string.delete);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNotification(notif);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                // Returning true consumes the long press, so the item click listener does not also
                // fire and open the trade.
                return true;
            }
        });

        //set refresh listener
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.app_primary);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so returning to it reloads the
        // list; the dialog is hidden again in the fetch's always callback.
        mProgressDialog.show();
        getNotifications();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // When this activity is the only one in its task, back would leave no screen of the app,
        // so HomeActivity is started after this one finishes.
        if (this.isTaskRoot()) {
            Intent intent = new Intent(NotificationsActivity.this, HomeActivity.class);
            startActivity(intent);
        }
    }

    // delete notification
    private void deleteNotification(final NotificationModel notif) {
        RestApi.deleteNotification(NotificationsActivity.this, notif.getId(), new RestApiCallback() {
            @Override
            public void success(JSONObject data) {
                Log.d(TAG, "Deleting notification");
                // remove item from list
                mNotificationList.remove(notif);

                // update adapter
                mNotificationAdapter.clear();
                // The adapter is emptied and refilled from the updated list rather than having the
                // single item removed from it.
                mNotificationAdapter.addAll(mNotificationList);
                mNotificationAdapter.notifyDataSetChanged();
            }
        });
    }

    // mark notification as read
    private void markNotificationRead(final NotificationModel notif, final View view) {

        RestApi.readNotification(this, notif.getId(), new RestApiCallback() {
            @Override
            public void success(JSONObject data) {
                // The profile's unread counter drops by one for each unread one the server marks read.
                if (!notif.getIsRead()) {
                    TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().addUnreadNotifications(-1);
                }
                // The tapped row is recolored right away; getView uses the same gray for read
                // items when the row is next drawn.
                view.setBackgroundColor(getResources().getColor(R.color.lighter_gray)); //change background color for get item from list
                // Set after the check above, so a second tap on the same entry finds it read and
                // does not lower the counter again. Example: an unread entry tapped twice lowers
                // the counter by one, not two.
                notif.setIsRead(true);
                Log.d(TAG, "Marked as read");
            }
        });
    }

    @Override
    public void onRefresh() {
        //call rest api for retrieve notifications list again
        getNotifications();
    }


    // get notifications
    private void getNotifications() {
        RestApi.getNotifications(this, new RestApiCallback() {
            @Override
            public void success(JSONArray data) {

                // parseNotifications builds a fresh list, so local deletes and read marks are
                // replaced by what the server returns.
                mNotificationList = NotificationModel.parseNotifications(data);

                //show site information if there is no new notification
                if (mNotificationList.size() == 0) {
                    // The placeholder carries only a type, an id and the no-new-notifications
                    // text; getView gives it the info icon.
                    NotificationModel dummy = new NotificationModel();
                    dummy.setType("dummy");
                    dummy.setId("site_info");
                    dummy.setText(getString(R.string.notifications_no_new));

                    mNotificationList.add(dummy);
                }

                mNotificationAdapter.clear();
                mNotificationAdapter.addAll(mNotificationList);
                mNotificationAdapter.notifyDataSetChanged();

                // Guests still see the list, but no count is stored for them.
                if (!TFGlobal.getInstance(getApplicationContext()).getUser().isGuest()) {
                    //update shared preferences
                    int unreadCount = 0;

                    // The placeholder is not a notification, so it is not counted.
                    for (NotificationModel alertObject : mNotificationList) {
                        if (!alertObject.getIsRead() && !alertObject.getType().equals("dummy")) {
                            // Example: three entries with one already read store 2 under
                            // UNREAD_NOTIF_COUNT; an empty result holds only the placeholder and
                            // stores 0.
                            unreadCount++;
                        }
                    }

                    //save count in shared preferences
                    SharedPreferences settings = getApplicationContext().getSharedPreferences("com.obderen.traderflip.profile", Context.MODE_PRIVATE);
                    settings.edit().putInt("UNREAD_NOTIF_COUNT", unreadCount).apply();
                }
            }

            @Override
            public void always() {
                // Stops both the progress dialog shown in onStart and the spinner started by a
                // pull to refresh.
                mProgressDialog.hide();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Binds each NotificationModel to a view_notification row, reusing rows through a ViewHolder
     * stored in the view's tag.
     */
    private class NotificationAdapter extends ArrayAdapter<NotificationModel> {
        private Context mContext;

        /**
         * items becomes the list ArrayAdapter works on; the activity later changes its contents
         * only through clear and addAll.
         */
        public NotificationAdapter(Context context, List items) {
            super(context, android.R.layout.simple_list_item_1, items);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final NotificationModel item = getItem(position);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view;
            ViewHolder holder;
            // A new row is inflated and its child views are looked up once; recycled rows get them
            // back from the tag instead.
            if (convertView == null) {
                view = inflater.inflate(R.layout.view_notification, null);
                holder = new ViewHolder();

                holder.iconImage = (ImageView) view.findViewById(R.id.notification_icon);
                holder.text = (TextView) view.findViewById(R.id.notification_text);
                holder.time = (TextView) view.findViewById(R.id.notification_time);
                holder.networkImage = (NetworkImageView) view.findViewById(R.id.notification_image);
                holder.container = (LinearLayout) view.findViewById(R.id.notification_container);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            int icon = R.drawable.icon_comment;
            // Only the "dummy" placeholder gets the info icon; every other type keeps the comment icon.
            switch (item.getType()) {
                case "dummy":
                    icon = R.drawable.icon_detail_info;
                    break;
            }
            holder.iconImage.setImageResource(icon);

            String timeAgo = Helper.timePassed(item.getCreated());
            // The notification text and its age share one text view, separated by a blank line.
            holder.time.setText(item.getText() + "\n\n" + timeAgo);

            // Both branches set a color because a recycled row still has the color of the item it
            // last showed.
            if (item.getIsRead()) {
                holder.container.setBackgroundColor(getResources().getColor(R.color.lighter_gray));
            } else {
                holder.container.setBackgroundColor(getResources().getColor(android.R.color.white));
            }

            return view;
        }

        /**
         * Holds the child views of one row so that getView skips the findViewById calls when the
         * row is reused.
         */
        class ViewHolder {
            ImageView iconImage;
            TextView text;
            TextView time;
            NetworkImageView networkImage;
            LinearLayout container;
        }
    }

}
