/*
 * Hosts the browse screen: a drawer activity whose ViewPager shows category tabs built by
 * CategoryTabPagerAdapter from the current category and search filter. onCreate restores or
 * creates the category and filter, reads stored browse preferences and wires the new-trade button.
 * onResume builds the tab adapter the first time, and rebuilds it when preferences were last read
 * more than 15 minutes earlier. A search filter returned to onActivityResult replaces the current
 * one and refreshes the tabs, and the options menu offers refresh of the current tab and new
 * trade.
 */
package com.obderen.traderflip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.adapter.CategoryTabPagerAdapter;
import com.obderen.traderflip.fragment.CategoryTabFragment;
import com.obderen.traderflip.lib.CircularPageScrollerHandler;
import com.astuetz.PagerSlidingTabStrip;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.BrowsePreference;
import com.obderen.traderflip.model.CategoryObject;
import com.obderen.traderflip.model.SearchFilterObject;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TradesActivity extends DrawerActivity {

    public static final String TAG = "TradesActivity";
    public static final String CATEGORY_OBJECT_BUNDLE = "categoryObjectBundle";
    private static final String BROWSE_PREFS = "browsePrefs";
    private static final String SEARCH_FILTER = "SEARCH_FILTER";
    /**
     * Request code checked in onActivityResult; results with any other code are left to the
     * superclass.
     */
    private static final int SEARCH_FILTER_CODE = 129;
    private CategoryObject mCategory;
    private Context mContext = this;
    /**
     * Browse layout read from the BROWSE_LAYOUT preference, 0 when unset; savePreference writes it
     * back.
     */
    private int mLayoutType = 0;
    private BrowsePreference mBrowsePref = null;
    /**
     * Wall-clock time of the last readPreference, compared in onResume against a 15 minute window.
     */
    private long mLastPrefRead = 0;
    private ViewPager mViewPager;
    private TextView mFilterBadgeCounter = null;
    private CategoryTabPagerAdapter mTabPagerAdapter;
    private SearchFilterObject mSearchFilterObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        super.onCreateDrawer(savedInstanceState);
        if (savedInstanceState != null) {
            mCategory = savedInstanceState.getParcelable(CATEGORY_OBJECT_BUNDLE);
            mBrowsePref = savedInstanceState.getParcelable(BROWSE_PREFS);
            mSearchFilterObject = savedInstanceState.getParcelable(SEARCH_FILTER);
        } else {
            // A first launch starts on a category whose id and label are both STATUSES, with a
            // new, empty filter.
            mCategory = new CategoryObject();
            mCategory.setId("STATUSES");
            mCategory.setLabel("STATUSES");
            mSearchFilterObject = new SearchFilterObject();
        }
        // After a restore mBrowsePref may already be set; readPreference replaces it only when
        // stored JSON parses, and otherwise keeps it.
        readPreference();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        final ImageButton tradeButton = (ImageButton) findViewById(R.id.new_trade_button);
        tradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, EditTradeActivity.class);
                startActivity(intent);
            }
        });
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable(CATEGORY_OBJECT_BUNDLE, mCategory);
        savedInstanceState.putParcelable(BROWSE_PREFS, mBrowsePref);
        savedInstanceState.putParcelable(SEARCH_FILTER, mSearchFilterObject);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        long t = System.currentTimeMillis();
        long minInMillis = 60000L;
        // Rebuild the tabs when there are none yet or the preferences are older than 15 minutes
        if (mViewPager.getAdapter() == null || t - mLastPrefRead > 15L * minInMillis) {
            // A rebuild creates a new adapter from the current filter and category and rebinds the
            // tab strip; otherwise the existing tabs are kept. E.g. resuming 20 minutes after the
            // last read rebuilds, while resuming after 10 minutes does not.
            readPreference();
            // The filter is scoped to the current category id before it is handed to the adapter.
            mSearchFilterObject.setCategoryList(mCategory.getId());
            Log.d("ProductsActivity", "TabPageAdapter for category: " + mCategory.getId());
            mTabPagerAdapter = new CategoryTabPagerAdapter(this, TAG, getSupportFragmentManager(), mSearchFilterObject, mCategory);
            mViewPager.setAdapter(mTabPagerAdapter);
            PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_title_strip);
            tabStrip.setViewPager(mViewPager);
            tabStrip.setOnPageChangeListener(new CircularPageScrollerHandler(mViewPager));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewPager = null;
        mBrowsePref = null;
        mTabPagerAdapter = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEARCH_FILTER_CODE && resultCode == Activity.RESULT_OK) {
            // A successful result without the filter extra closes this activity. With it, the
            // returned filter replaces the current one and is scoped to the category again.
            if (data.hasExtra(SEARCH_FILTER)) {
                mSearchFilterObject = data.getParcelableExtra(SEARCH_FILTER);
                mSearchFilterObject.setCategoryList(mCategory.getId());
                Log.d(TAG, "Got search filter: " + mSearchFilterObject.constructParams());
                // The badge shows the number of filter settings and is hidden when that number is
                // 0.
                int filterCount = mSearchFilterObject.countSetting();
                if (mFilterBadgeCounter != null) {
                    mFilterBadgeCounter.setText(String.valueOf(filterCount));
                    mFilterBadgeCounter.setVisibility(filterCount > 0 ? View.VISIBLE : View.GONE);
                }
                // Asks the existing adapter to refresh rather than building a new one.
                mTabPagerAdapter.notifyDataSetChanged();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_trades, menu);
        MenuItem refreshTrades = menu.findItem(R.id.action_refresh);
        refreshTrades.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Refresh only puts the current tab's swipe layout into its refreshing state.
                CategoryTabFragment fragment = (CategoryTabFragment) mTabPagerAdapter.getItem(mViewPager.getCurrentItem());
                fragment.getSwipeRefreshLayout().setRefreshing(true);
                return true;
            }
        });
        MenuItem createTrade = menu.findItem(R.id.action_new_trade);
        createTrade.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(mContext, EditTradeActivity.class);
                startActivity(intent);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads the layout type and the stored BROWSE_FILTER JSON into mBrowsePref. When nothing
     * usable is stored and no preference is held yet, it builds a default holding every configured
     * category, each copied by converting it to JSON and parsing it back. Every call updates
     * mLastPrefRead.
     */
    private void readPreference() {
        // savePreference uses the same file name.
        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        mLayoutType = settings.getInt("BROWSE_LAYOUT", 0);
        String filter = settings.getString("BROWSE_FILTER", "");

        if (!filter.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(filter);
                mBrowsePref = new BrowsePreference(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mBrowsePref == null) {
            mBrowsePref = new BrowsePreference();
            List<CategoryObject> categoryList = TFGlobal.getInstance(getApplicationContext()).getConfig().getCategoryList();
            for (CategoryObject category : categoryList) {
                JSONObject obj = category.toJSONObject();
                CategoryObject cat = CategoryObject.parseCategoryObject(obj);
                mBrowsePref.putCategory(cat);
            }
        }
        mLastPrefRead = System.currentTimeMillis();
    }

    /**
     * Writes only the layout type, not the browse filter; apply saves it in the background.
     */
    private void savePreference() {
        SharedPreferences settings = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("BROWSE_LAYOUT", mLayoutType);
        editor.apply();
    }
}
