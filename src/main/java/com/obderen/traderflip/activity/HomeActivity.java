/*
 * Main browse screen: a ViewPager of category tabs, where getCurrentGame maps tab n to entry n-1
 * of Constants.GAMES_ARRAY and tab 0 is not a game. In onCreate, state comes from the saved
 * instance or from defaults and then passes through readPreference. onResume hands the resulting
 * SearchFilterObject to CategoryTabPagerAdapter while the pager has no adapter yet. The filter is
 * later replaced by the filter screen's result in onActivityResult, or edited by the search dialog
 * and pushed to the visible fragment. The action bar menu wires search, jump, refresh, new trade
 * and a notification badge, which updateNotificationNumber fills from the server through a
 * throttle.
 */
package com.obderen.traderflip.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.user.UserSignInActivity;
import com.obderen.traderflip.adapter.CategoryTabPagerAdapter;
import com.obderen.traderflip.fragment.CategoryTabFragment;
import com.obderen.traderflip.lib.CircularPageScrollerHandler;
import com.obderen.traderflip.lib.Constants;
import com.obderen.traderflip.lib.Helper;
import com.astuetz.PagerSlidingTabStrip;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.Search;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.Throttle;
import com.obderen.traderflip.lib.ThrottleCallback;
import com.obderen.traderflip.model.BrowsePreference;
import com.obderen.traderflip.model.CategoryObject;
import com.obderen.traderflip.model.GameModel;
import com.obderen.traderflip.model.NotificationModel;
import com.obderen.traderflip.model.SearchFilterObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends DrawerActivity {

    public static final String TAG = "HomeActivity";

    public static final String ITEM_ID = "ItemId";
    public static final String CATEGORY_OBJECT_BUNDLE = "categoryObjectBundle";
    private static final String BROWSE_PREFS = "browsePrefs";
    private static final String SEARCH_FILTER = "SEARCH_FILTER";
    /**
     * onActivityResult reads a result as a filter result only when it carries this request code.
     */
    private static final int SEARCH_FILTER_CODE = 129;

    private Context mContext = this;
    private MenuItem mSearchButton;
    private ViewPager mViewPager;
    private CategoryTabPagerAdapter mTabPagerAdapter;
    private int mLayoutType = 0;
    private BrowsePreference mBrowsePref = null;
    private CategoryObject mCategory;
    /**
     * Holds the time of the last readPreference call, from System.currentTimeMillis.
     */
    private long mLastPrefRead = 0;
    private SearchFilterObject mSearchFilterObject;
    private Search mSearch;

    /**
     * Holds the unread count from the last notifications response; it stays 0 until a response
     * arrives and is also checked synchronously at the end of updateNotificationNumber.
     */
    private int mUnreadCount = 0;
    /**
     * The badge view exists only after onCreateOptionsMenu has run and is null before then, which
     * updateNotificationNumber checks.
     */
    TextView notificationNumber;
    private TextView mFilterBadgeCounter = null;
    /**
     * Whether a notifications request goes out on a given call to updateNotificationNumber is
     * decided by this throttle's attempt.
     */
    private Throttle mNotificationThrottle = new Throttle(10000);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        super.onCreateDrawer(savedInstanceState);

        // After the activity is recreated, the category, browse preference and filter come back
        // from the bundle written in onSaveInstanceState; a fresh start uses the GAMES category
        // and an empty filter.
        if(savedInstanceState != null){
            mCategory = savedInstanceState.getParcelable(CATEGORY_OBJECT_BUNDLE);
            mBrowsePref = savedInstanceState.getParcelable(BROWSE_PREFS);
            mSearchFilterObject = savedInstanceState.getParcelable(SEARCH_FILTER);
        }else{
            mCategory = new CategoryObject();
            mCategory.setId("GAMES");
            mCategory.setLabel("GAMES");
            mSearchFilterObject = new SearchFilterObject();
        }

        // This runs after the restore, so a restored mBrowsePref survives unless stored
        // BROWSE_FILTER JSON replaces it.
        readPreference();

        mViewPager = (ViewPager) findViewById(R.id.pager);

        ImageButton sellButton = (ImageButton) findViewById(R.id.new_trade_button);
        sellButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditTrade();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read back in onCreate.
        savedInstanceState.putParcelable(CATEGORY_OBJECT_BUNDLE, mCategory);
        savedInstanceState.putParcelable(BROWSE_PREFS, mBrowsePref);
        savedInstanceState.putParcelable(SEARCH_FILTER, mSearchFilterObject);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter is built only the first time this instance resumes; later resumes keep the
        // current tabs and position and only refresh the badge.
        if(mViewPager.getAdapter() == null) {

            readPreference();

            // The category id is written into the filter before the adapter receives it, so the
            // tabs use the current category.
            mSearchFilterObject.setCategoryList(mCategory.getId());

            Log.d(TAG, "TabPageAdapter for category: " + mCategory.getId());
            mTabPagerAdapter = new CategoryTabPagerAdapter(this, TAG, getSupportFragmentManager(), mSearchFilterObject, mCategory);

            mViewPager.setAdapter(mTabPagerAdapter);

            PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.pager_title_strip);
            tabs.setViewPager(mViewPager);
            // The scroller handler is given the same DEFAULT_BROWSE key that is read below to
            // restore the tab.
            tabs.setOnPageChangeListener(new CircularPageScrollerHandler(mViewPager, mContext, "DEFAULT_BROWSE"));

            // restore the last browsed tab
            SharedPreferences settings = mContext.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
            int previousGameTab = settings.getInt("DEFAULT_BROWSE", 0);

            // The stored tab is applied only when it lies between 1 and count-1: 0 is already the
            // pager's default, and an out-of-range value, such as 7 with 5 tabs, is ignored.
            if(previousGameTab > 0 && previousGameTab < (mViewPager.getAdapter().getCount())){
                mViewPager.setCurrentItem(previousGameTab);
            }
        }

        // This runs on every resume, but before the menu exists notificationNumber is null and no
        // request is made.
        updateNotificationNumber();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears these references so the pager, adapter and preference are not held after
        // destruction.
        mViewPager = null;
        mBrowsePref = null;
        mTabPagerAdapter = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);

        // search
        mSearchButton = menu.findItem(R.id.action_search);
        // Tab 0 has no game, so there the search icon opens the jump-to-game list; on any other
        // tab it opens the item search dialog.
        mSearchButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(mViewPager.getCurrentItem() == 0) {
                    showJumpToGame();
                }else{
                    showSearchDialog();
                }
                return true;
            }
        });

        // notifications
        MenuItem notifications = menu.findItem(R.id.action_alert);
        final View notificationView = notifications.getActionView();
        // The badge view is kept in a field so that updateNotificationNumber can update it after
        // the menu is built.
        notificationNumber = (TextView) notificationView.findViewById(R.id.notification_number);
        RelativeLayout notificationContainer = (RelativeLayout) notificationView.findViewById(R.id.notification_container);
        notificationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Notifications need a logged-in user; otherwise the tap opens the sign-in screen.
                if(Helper.isLogged()) {
                    Intent intent = new Intent(HomeActivity.this, NotificationsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(mContext, UserSignInActivity.class);
                    startActivity(intent);
                }
            }
        });

        // reload
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        refresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every tab is cast to CategoryTabFragment, and only the refresh state of the
                // current tab's SwipeRefreshLayout is set here.
                CategoryTabFragment currTab = (CategoryTabFragment)mTabPagerAdapter.getItem(mViewPager.getCurrentItem());
                currTab.getSwipeRefreshLayout().setRefreshing(true);
                return true;
            }
        });

        // jump to game
        MenuItem jump = menu.findItem(R.id.action_jump);
        jump.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showJumpToGame();
                return true;
            }
        });

        // new trade
        MenuItem newTrade = menu.findItem(R.id.action_new_trade);
        newTrade.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startEditTrade();
                return true;
            }
        });

        // Called again here because the badge view now exists, whereas the call in onResume may
        // have run before the menu was created.
        updateNotificationNumber();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply to SEARCH_FILTER_CODE is handled, so a canceled filter screen
        // leaves the current filter as it was.
        if (requestCode == SEARCH_FILTER_CODE) {
            if (resultCode == RESULT_OK) {
                if (data.hasExtra(SEARCH_FILTER)){
                    // The returned filter replaces the current one entirely, and then the current
                    // category id is applied to it again, as in onResume.
                    mSearchFilterObject = data.getParcelableExtra(SEARCH_FILTER);
                    mSearchFilterObject.setCategoryList(mCategory.getId());
                    Log.d(TAG, "Got search filter: " + mSearchFilterObject.constructParams());

                    // The badge shows the number of active settings and hides at 0: for example, 2
                    // shows "2" and 0 hides it. It is touched only when the badge view is set.
                    int counter = mSearchFilterObject.countSetting();
                    if (mFilterBadgeCounter != null) {
                        mFilterBadgeCounter.setText(String.valueOf(counter));
                        mFilterBadgeCounter.setVisibility(counter > 0 ? View.VISIBLE : View.GONE);
                    }

                    // Notifies the adapter that the data changed so the tabs can pick up the new
                    // filter.
                    mTabPagerAdapter.notifyDataSetChanged();
                } else {
                    // A RESULT_OK reply without the filter extra closes this activity.
                    finish();
                }
            }
        }
    }

    private void updateNotificationNumber(){
        // Both a logged-in user and the badge view are required; if either is missing, no request
        // is made.
        if(Helper.isLogged() && notificationNumber != null) {
            mNotificationThrottle.attempt(new ThrottleCallback() {
                @Override
                public void success() {
                    RestApi.getNotifications(HomeActivity.this, new RestApiCallback() {
                        @Override
                        public void success(JSONArray response) {
                            // The count is rebuilt from scratch on each response: for example,
                            // five notifications with two unread give 2.
                            mUnreadCount = 0;
                            List<NotificationModel> alertList = NotificationModel.parseNotifications(response);
                            for (NotificationModel alertObject : alertList) {
                                if (!alertObject.getIsRead()) {
                                    mUnreadCount++;
                                }
                            }
                            // The fresh count is stored on the shared user profile, where other
                            // screens can read it.
                            TFGlobal.getInstance(getApplicationContext()).getUser().getUserProfile().setUnreadNotifications(mUnreadCount);

                            int storedUnread = getSharedPreferences("com.obderen.traderflip.profile", Context.MODE_PRIVATE).getInt("UNREAD_NOTIF_COUNT", 0);

                            // The badge hides when nothing is unread or when the count equals the
                            // stored UNREAD_NOTIF_COUNT: for example, 3 unread with a stored 3
                            // hides it, while a stored 1 shows "3".
                            if (mUnreadCount == 0 || storedUnread == mUnreadCount) {
                                notificationNumber.setVisibility(View.GONE);
                            } else {
                                notificationNumber.setVisibility(View.VISIBLE);
                                notificationNumber.setText(Integer.toString(mUnreadCount));
                            }
                        }
                    });
                }
            });
        }

        // This runs synchronously, before any response to the request above, so it uses the
        // previous count and hides the badge while that count is 0 or no response has come yet.
        if(notificationNumber != null && mUnreadCount == 0) {
            notificationNumber.setVisibility(View.GONE);
        }
    }

    private void readPreference(){

        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        // The layout type defaults to 0 when it has never been stored.
        mLayoutType = settings.getInt("BROWSE_LAYOUT", 0);
        String jsonString = settings.getString("BROWSE_FILTER", "");
        // Stored BROWSE_FILTER JSON replaces any current preference; a parse error is only logged
        // and leaves mBrowsePref as it was.
        if(!jsonString.isEmpty()){
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                mBrowsePref = new BrowsePreference(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // When there is no stored or restored preference, one is built from the config category
        // list: each category is turned into JSON, parsed back and put into the new preference.
        if(mBrowsePref == null){
            mBrowsePref = new BrowsePreference();
            List<CategoryObject> categories = TFGlobal.getInstance(getApplicationContext()).getConfig().getCategoryList();
            for (CategoryObject category: categories) {
                JSONObject jsonObject = category.toJSONObject();
                CategoryObject c = CategoryObject.parseCategoryObject(jsonObject);
                mBrowsePref.putCategory(c);
            }
        }

        mLastPrefRead = System.currentTimeMillis();
    }

    private void savePreference(){

        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Only the layout type is written here; BROWSE_FILTER is read in readPreference but not
        // written.
        editor.putInt("BROWSE_LAYOUT", mLayoutType);
        editor.apply();
    }

    private GameModel getCurrentGame(){
        int currentItem = mViewPager.getCurrentItem();

        // tab 0 is not a game, fall back to the default game
        GameModel model = null;
        try {
            // Tab n maps to entry n-1, so tab 2 gives GAMES_ARRAY.get(1). Tab 0 asks for index -1,
            // and that or any tab past the end of the list lands in the catch and falls back to
            // GAME_RL_STEAM.
            model = Constants.GAMES_ARRAY.get(currentItem - 1);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            model = Constants.GAME_RL_STEAM;
        }

        return model;
    }

    private void startEditTrade() {
        if(Helper.isLogged()) {
            Intent intent = new Intent(mContext, EditTradeActivity.class);
            // Only the current tab's game id is passed, which is the default game when tab 0 is
            // showing.
            intent.putExtra("GAME", getCurrentGame().getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(mContext, UserSignInActivity.class);
            startActivity(intent);
        }
    }

    private void showJumpToGame(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.home_jump)
                .setItems(Helper.getGameNames(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Adds 1 because dialog item 0 stands for tab 1, since tab 0 is not a
                        // game.
                        mViewPager.setCurrentItem(which + 1);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    private void updateSearchFilterObject(){
        // Looks up the fragment at the current position and gives it the shared filter object.
        CategoryTabFragment fragment = (CategoryTabFragment) mTabPagerAdapter.getFragment(mViewPager.getCurrentItem());
        fragment.setSearchFilter(mSearchFilterObject);
    }

    private void showSearchDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Get the layout inflater
        LayoutInflater inflater = getLayoutInflater();
        View searchParent = inflater.inflate(R.layout.view_item_search, null);
        GameModel game = getCurrentGame();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(searchParent)
                // Add action buttons
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
        .create();
        // show builds and displays the dialog, and the returned reference lets the search
        // callbacks dismiss it.
        final AlertDialog dialog = builder.show();

        // Search drives the inflated view for the current game and reports back through one of two
        // callbacks. Each writes the same four search fields of the shared filter, pushes the
        // filter to the current tab and closes the dialog.
        mSearch = new Search(this, searchParent, game, new Search.SearchTradeCallback() {
            @Override
            public void searchTrade(JSONObject searchObject) {
                mSearchButton.setIcon(R.drawable.icon_search);
                    // optString gives an empty string for a missing key, so absent fields are
                    // stored as empty strings, not null.
                    mSearchFilterObject.setTarget(searchObject.optString("target"));
                    mSearchFilterObject.setItemId(searchObject.optString("item_id"));
                    mSearchFilterObject.setPaint(searchObject.optString("paint"));
                    mSearchFilterObject.setCertification(searchObject.optString("certification"));
                    updateSearchFilterObject();
                    dialog.dismiss();
                }

                @Override
                public void clearSearch() {
                    // The white icon is set when no search is active, and searchTrade sets the
                    // other icon; clearing also sets the four fields to null rather than to empty
                    // strings.
                    mSearchButton.setIcon(R.drawable.icon_search_white);
                    mSearchFilterObject.setTarget(null);
                    mSearchFilterObject.setItemId(null);
                    mSearchFilterObject.setPaint(null);
                    mSearchFilterObject.setCertification(null);
                    updateSearchFilterObject();
                    dialog.dismiss();
                }
            }
        );
    }
}
