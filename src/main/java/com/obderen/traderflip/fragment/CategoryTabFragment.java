/*
 * Shows one category's trades in a pull-to-refresh list that loads more rows as the user scrolls.
 * onCreate builds a TradeSearch with a ResultListener, fires the first request and shows a
 * progress dialog. ResultListener then either replaces mCurrentListings and the adapter rows, for
 * the first page after a reset, or appends to them. setupLayout rebuilds the adapter from a copy
 * of mCurrentListings and wires the click, long-click, scroll and touch handlers; it runs again
 * when the layout type or the filter changes. setSearchFilter forces the category and media fields
 * onto the filter and restarts the search. The layout type, category and filter are written to
 * saved state and read back when the fragment is recreated.
 */
package com.obderen.traderflip.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.BaseActivity;
import com.obderen.traderflip.activity.EditTradeActivity;
import com.obderen.traderflip.activity.TradeActivity;
import com.obderen.traderflip.adapter.TradeAdapter;
import com.obderen.traderflip.lib.DialogCallback;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.LoadingProgressDialog;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFUser;
import com.obderen.traderflip.lib.TradeSearch;
import com.obderen.traderflip.model.CategoryObject;
import com.obderen.traderflip.model.SearchFilterObject;
import com.obderen.traderflip.model.TradeModel;
import com.shamanland.fab.ShowHideOnScroll;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CategoryTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "CategoryTabFragment";
    private static final String LAYOUT = "layout";
    private static final String CATEGORY = "category";
    private static final String SEARCH_FILTER = "searchFilter";

    private ActionBar mActionBar;

    /**
     * Set by newInstance or setLayoutType, restored in onCreateView and read by setupLayout.
     */
    private int mLayoutType = 0;
    private CategoryObject mCategory = null;
    private TradeSearch mTradeSearch = null;
    private TradeAdapter mTradeAdapter = null;
    private SwipeRefreshLayout mSwipeRefreshLayout = null;
    private LoadingProgressDialog mProgressDialog;
    /**
     * Holds every trade received since the last first-page result, so an adapter rebuilt by
     * setupLayout keeps the rows already loaded.
     */
    private List<TradeModel> mCurrentListings = new ArrayList<TradeModel>();
    private SearchFilterObject mSearchFilter = null;

    private NumberFormat mNumberFormatter;

    /**
     * Example: with 40 rows in the list, stopping the scroll with the last visible position at 34
     * or more (40 - 1 - 5) requests the next page.
     */
    private static final int LOAD_THRESHOLD = 5;

    /**
     * Category and layout type are held in fields. Both are also written to saved state, with the
     * filter; the category and filter are read back in onCreate, the layout type in onCreateView.
     */
    public static CategoryTabFragment newInstance(CategoryObject category, int layoutViewType) {
        CategoryTabFragment fragment = new CategoryTabFragment();
        // category must be non-null, since getId is called on it here.
        Log.d(TAG, "Create a new tab for category " + category.getId());

        fragment.mLayoutType = layoutViewType;
        fragment.mCategory = category;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = new LoadingProgressDialog(getActivity());

        ResultListener resultListener = new ResultListener();

        // A fragment made again by the system takes its category and filter from the saved state.
        if (savedInstanceState != null && mSearchFilter == null) {
            // When a filter was set before onCreate, this whole restore is skipped, so mCategory
            // keeps the value given to newInstance.
            mCategory = savedInstanceState.getParcelable(CATEGORY);
            mSearchFilter = savedInstanceState.getParcelable(SEARCH_FILTER);
        }

        // The search starts here, with the filter set before onCreate, or else an empty filter.
        if (mSearchFilter == null) {
            mSearchFilter = new SearchFilterObject();
        }
        // The listener passed in receives every result and error of this search.
        mTradeSearch = new TradeSearch(resultListener, getActivity(), mSearchFilter, 20);
        // The same reset-then-next pair restarts the search in onRefresh and setSearchFilter.
        mTradeSearch.resetSearch();
        mTradeSearch.nextRequest();

        // Prices are formatted as currency in the locale given by the app configuration.
        mNumberFormatter = NumberFormat.getCurrencyInstance(TFGlobal.getInstance(getContext()).getConfig().getCurrencyLocale());

        // Dismissed by ResultListener on a result or an error, or by onPause.
        mProgressDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The layout type is read back in onCreateView; the category and filter are read back in
        // onCreate.
        savedInstanceState.putInt(LAYOUT, mLayoutType);
        savedInstanceState.putParcelable(CATEGORY, mCategory);
        savedInstanceState.putParcelable(SEARCH_FILTER, mSearchFilter);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A search can still answer after onPause; ResultListener checks isShowing too, so the
        // dialog is never dismissed twice.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_category_tab, container, false);

        // Pull to refresh using the SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_container);
        // Pulling down calls onRefresh on this fragment.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.app_primary);

        // The hosting activity must be a BaseActivity, or this cast throws ClassCastException.
        mActionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        ListView tradeListView = (ListView) view.findViewById(R.id.listing_list_view);
        View emptyView = view.findViewById(R.id.trades_empty_list);
        // The ListView shows this view instead of rows whenever the adapter is empty.
        tradeListView.setEmptyView(emptyView);

        if (savedInstanceState != null) {
            // A saved layout type overrides the one given to newInstance.
            mLayoutType = savedInstanceState.getInt(LAYOUT);
        }

        setupLayout(view);

        return view;
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "on refresh");

        // The adapter is cleared at once, but mCurrentListings keeps the old trades until the
        // first page of the new search arrives; ResultListener also stops the refresh spinner.
        if (mTradeSearch != null) {
            mTradeSearch.resetSearch();
            mTradeSearch.nextRequest();
        }

        if (mTradeAdapter != null) {
            mTradeAdapter.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * A touch listener that shows or hides the given view as the list scrolls; both overrides only
     * defer to the library class.
     */
    private class ShowHideViewOnScroll extends ShowHideOnScroll {
        private ActionBar mActionBar;

        public ShowHideViewOnScroll(View v) {
            super(v);
            mActionBar = ((BaseActivity) getActivity()).getSupportActionBar();
        }


        @Override
        public void onScrollDown()
        {
            super.onScrollDown();
        }

        @Override
        public void onScrollUp()
        {
            super.onScrollUp();
        }
    }

    /**
     * Only a changed type rebuilds the list, and only while the fragment is attached to an
     * activity.
     */
    public void setLayoutType(int layoutType) {
        if (layoutType != mLayoutType) {
            mLayoutType = layoutType;
            if (getActivity() != null) {
                setupLayout(getView());
            }
        }
    }

    public int getLayoutType() {
        return mLayoutType;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    /**
     * A null filter becomes an empty filter with no category forced. Any other filter is copied,
     * gets this tab's category, and has its media type forced: physical when the category has
     * digital disabled, digital when it is digital-only. The digital-only check runs second, so it
     * wins if both apply. The platform list comes from the previous filter, not from the one
     * passed in. mCategory must be set before this is called.
     */
    public void setSearchFilter(SearchFilterObject filter) {
        if (filter == null) {
            mSearchFilter = new SearchFilterObject();
        } else {
            SearchFilterObject newFilter = new SearchFilterObject(filter);

            // Some force fields on the search filter
            newFilter.setCategoryList(mCategory.getId());
            if (!mCategory.isDigitalEnabled()){
                newFilter.setDigital(SearchFilterObject.PHYSICAL_MEDIA);
            }
            if (mCategory.isDigitalOnly()){
                newFilter.setDigital(SearchFilterObject.DIGITAL_MEDIA);
            }
            // Keep the platforms of the previous filter
            if (mSearchFilter != null) {
                newFilter.setPlatformList(mSearchFilter.getPlatformList());
            }

            mSearchFilter = newFilter;
        }

        // When attached, the search restarts and the list is rebuilt from mCurrentListings, which
        // still holds the old results until the first new page arrives.
        if (getActivity() != null) {
            mTradeSearch.setSearchFilter(mSearchFilter);
            mTradeSearch.resetSearch();
            mTradeSearch.nextRequest();

            setupLayout(getView());
            mTradeAdapter.notifyDataSetChanged();
        }
    }

    private void setupSearchFilter(SearchFilterObject filter) {
    }

    /**
     * Hides the list, detaches the old adapter and listeners, then attaches a new adapter over a
     * copy of mCurrentListings and shows the list again. The view must contain listing_list_view
     * and the activity must contain new_trade_button.
     */
    private void setupLayout(View view) {
        // Cast to AbsListView so any list-type view with this id works; it stays hidden while its
        // adapter and listeners are swapped.
        AbsListView tradeListView = (AbsListView) view.findViewById(R.id.listing_list_view);
        tradeListView.setVisibility(View.GONE);

        // Remove the old adapter and listeners
        tradeListView.setAdapter(null);
        tradeListView.setOnItemClickListener(null);
        tradeListView.setOnScrollListener(null);

        if (mLayoutType == 1) {
        }

        // The adapter gets its own copy because ResultListener adds each page to both
        // mCurrentListings and the adapter, and onRefresh clears only the adapter.
        mTradeAdapter = new TradeAdapter(getActivity(), new ArrayList<TradeModel>(mCurrentListings), R.layout.view_trade_item, false);
        tradeListView.setAdapter(mTradeAdapter);

        // A long press opens the trade view for any trade, owned or not, and consumes the event.
        tradeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), TradeActivity.class);
                intent.putExtra("tradeModel", mTradeAdapter.getItem(position));
                startActivity(intent);

                return true;
            }
        });

        // Setup the click event listener for the list items
        tradeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialogs and REST calls below use the context of the list's root view.
                final Context context = tradeListView.getRootView().getContext();
                final TradeModel tradeClicked = mTradeAdapter.getItem(position);

                String[] items = {"View Trade", "Edit Trade", "Bump Trade", "Delete Trade", "Lock Trade"};

                // The menu appears only when a user id is known and matches the trade's owner; any
                // other tap opens the trade view directly. The value of which indexes the items
                // array: 0 view, 1 edit, 2 bump, 3 delete, 4 lock.
                String userId = TFUser.getInstance().getUserId();
                if (userId != null && userId.equals(tradeClicked.getOwner())) {
                    // Show a dialog solely on opening your own trade
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // View trade
                                    Intent intent = new Intent(getActivity(), TradeActivity.class);
                                    intent.putExtra("tradeModel", tradeClicked);
                                    startActivity(intent);
                                    break;
                                case 1:
                                    Intent intentEdit = new Intent(context, EditTradeActivity.class);
                                    intentEdit.putExtra("TRADE_ID", tradeClicked.getId());
                                    startActivity(intentEdit);
                                    break;
                                case 2:
                                    // A bump only shows a toast on success; the list is not
                                    // refreshed.
                                    RestApi.bumpTrade(context, tradeClicked.getId(), new RestApiCallback() {
                                        @Override
                                        public void success(JSONObject response) {
                                            Helper.toast(context, R.string.trades_bumped);
                                        }
                                    });
                                    break;
                                case 3:
                                    // Deletion waits for confirmation, and on success the list is
                                    // refreshed after a short delay.
                                    Helper.showConfirmDialog(context, new DialogCallback() {
                                        @Override
                                        public void positive() {
                                            RestApi.deleteTrade(context, tradeClicked.getId(), new RestApiCallback() {
                                                @Override
                                                public void success(JSONObject response) {
                                                    Helper.toast(context, R.string.trades_deleted);

                                                    refreshWait();
                                                }
                                            });
                                        }
                                    });
                                    break;
                                case 4:
                                    Helper.showConfirmDialog(context, new DialogCallback() {
                                        @Override
                                        public void positive() {
                                            // Lock Trade is carried out by closeTrade after
                                            // confirmation, then the list is refreshed the same
                                            // way as after a delete.
                                            RestApi.closeTrade(context, tradeClicked.getId(), new RestApiCallback() {
                                                @Override
                                                public void success(JSONObject response) {
                                                    Helper.toast(context, R.string.trades_closed);

                                                    refreshWait();
                                                }
                                            });
                                        }
                                    });
                                    break;
                            }
                        }
                    });

                    // Done only closes the dialog.
                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    final AlertDialog dialog = builder.create();


                    dialog.show();
                } else {
                    Intent intent = new Intent(getActivity(), TradeActivity.class);
                    intent.putExtra("tradeModel", tradeClicked);
                    startActivity(intent);
                }
            }
        });

        // Setup and attach the scroll listener for endless scrolling
        tradeListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView list, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only allow pull to refresh at the top of the list
                if (firstVisibleItem == 0 && mActionBar.isShowing()) {
                    // Besides the list being at the top, the action bar must be showing, or pull
                    // to refresh stays disabled.
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView list, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The check runs only once scrolling stops, which keeps it from firing on
                    // every scroll frame.
                    if (list.getLastVisiblePosition() >= list.getCount() - 1 - LOAD_THRESHOLD) {
                        Log.d(TAG, "threshold");

                        // Load more trades if there are no requests in-progress
                        if (!mTradeSearch.isRequestPending()) {
                            Log.d(TAG, "more listings");
                            // Load more trades
                            mTradeSearch.nextRequest();
                        }
                    }
                }
            }
        });

        // The new trade button must exist in the hosting activity; it is shown or hidden as this
        // list is touched and scrolled.
        ImageButton sellButton = (ImageButton) getActivity().findViewById(R.id.new_trade_button);
        tradeListView.setOnTouchListener(new ShowHideViewOnScroll(sellButton));

        // The list is shown again only after the new adapter and every listener are in place.
        tradeListView.setVisibility(View.VISIBLE);
    }

    /**
     * Receives TradeSearch pages. The first page after a reset replaces both the adapter rows and
     * mCurrentListings, and clearing the initial flag makes later pages append. In both cases the
     * same trades are then added to the adapter.
     */
    private class ResultListener implements TradeSearch.ResultListener {
        public ResultListener() {}

        @Override
        public void onResults(List<TradeModel> trades) {
            // Make sure we still have a search object to mess around with
            if (mTradeSearch != null) {
                if (mTradeSearch.isInitialRequest()) {
                    // Reset the current listing list
                    Log.d(TAG, "cleared");
                    mTradeAdapter.clear();
                    // mCurrentListings becomes the returned list itself, so later pages are
                    // appended to that list.
                    mCurrentListings = trades;
                    mTradeSearch.setInitialRequest(false);
                } else {
                    // Same listings, just add in new listings at the bottom
                    Log.d(TAG, "added");
                    mCurrentListings.addAll(trades);
                }
                // Notify the adapter that we have modified the backing array
                mTradeAdapter.addAll(trades);
                mTradeAdapter.notifyDataSetChanged();
            }
            // The refresh spinner and the progress dialog are stopped on success and on error
            // alike.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        public void onError(Exception e) {
            // An error leaves the shown rows and mCurrentListings as they were.
            Log.e(TAG, e.getMessage(), e);

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Calls onRefresh after 1000 ms through a Handler bound to the calling thread's looper, giving
     * the server time to apply a delete or lock first.
     */
    public void refreshWait() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }, 1000);
    }
}
