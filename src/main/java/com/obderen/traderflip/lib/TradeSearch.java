/*
 * Runs a paged trade search against the API and hands each page of parsed trades to a
 * ResultListener. resetSearch builds the base URL from the search filter and the page limit, and
 * sets the counters back to page 1 with an unknown total. Each nextRequest sends a GET for the
 * current page. On a response it records the total, moves to the next page, looks up item prices
 * for the trades, then delivers the list. mRequestPending is set while a page is in flight;
 * nextRequest does not check it, so callers use isRequestPending to avoid overlapping fetches.
 * After changing the filter, call resetSearch to rebuild the URL and counters.
 */
package com.obderen.traderflip.lib;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.obderen.traderflip.model.SearchFilterObject;
import com.obderen.traderflip.model.TradeModel;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeSearch {
    private static final String TAG = "TradeSearch";

    private String baseUrl;
    private ResultListener mListener;
    private String mNextUrl;
    private boolean mRequestPending = false;
    private Context mContext;

    private int mCurrentPage;
    /**
     * Total number of results the server reported; Integer.MIN_VALUE means no page has been
     * received yet, so paging is not limited.
     */
    private int mTotalPossible;
    private int mLimit;
    private String mCategory;
    private SearchFilterObject mSearchFilterObject;
    private boolean initialRequest;

    public interface ResultListener {
        public void onResults(List<TradeModel> results);
        public void onError(Exception e);
    }

    public TradeSearch(ResultListener listener, Context context) {
        mNextUrl = null;
        mRequestPending = false;
        // Page size used in the query and in the stop check in nextRequest.
        mLimit = 20;
        initialRequest = true;
        mListener = listener;
        mContext = context;
        baseUrl = TFGlobal.getInstance(mContext).getConfig().getBaseUrl();
        mSearchFilterObject = new SearchFilterObject();
        // The widest price range and "any" availability, so a new search applies no price or
        // availability filter.
        mSearchFilterObject.setPriceRange(new int[]{0, Integer.MAX_VALUE});
        mSearchFilterObject.setAvailability("any");
        mCategory = mSearchFilterObject.getCategory();
        resetSearch();
    }

    public TradeSearch(ResultListener listener, Context context, SearchFilterObject searchFilterObject, int limit) {
        mNextUrl = null;
        mRequestPending = false;
        mListener = listener;
        mContext = context;
        baseUrl = TFGlobal.getInstance(mContext).getConfig().getBaseUrl();
        mLimit = limit;
        // The filter must be non-null here, since its category is read at once.
        setSearchFilter(searchFilterObject);
        resetSearch();
    }

    public void setSearchFilter(SearchFilterObject searchFilterObject) {
        mSearchFilterObject = searchFilterObject;
        mCategory = mSearchFilterObject.getCategory();
    }

    public boolean isRequestPending() {
        return mRequestPending;
    }

    public void resetSearch() {
        mCurrentPage = 1;
        mTotalPossible = Integer.MIN_VALUE;
        // constructUrl reads mLimit and the filter, so both must already be set; the constructors
        // do this before calling resetSearch.
        mNextUrl = constructUrl();
        initialRequest = true;
    }

    public boolean isInitialRequest() {
        return initialRequest;
    }

    public void setInitialRequest(boolean a_initialRequest) {
        initialRequest = a_initialRequest;
    }

    public void searchQueryString(String rawQuery) {
        // Replaces the query but keeps the current page and total, so call resetSearch first to
        // start again from page 1.
        mNextUrl = baseUrl + "trade?" + rawQuery;

        nextRequest();
    }

    public void nextRequest() {
        // Stops once (page-1)*mLimit reaches the total. Example: a limit of 20 and a total of 45
        // fetch pages 1 to 3 (offsets 0, 20, 40), and page 4 (offset 60) is skipped.
        if (!(mTotalPossible == Integer.MIN_VALUE ||
                (((mCurrentPage-1)*mLimit) < mTotalPossible))) {
            return;
        }

        String url = mNextUrl + "&page=" + mCurrentPage;
        TFJsonObjectRequest req = new TFJsonObjectRequest(mContext, url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    VolleyLog.d("Response:%n %s", response.toString(4));

                    final List<TradeModel> trades = TradeModel.parseTrades(response);
                    JSONObject dataObj = response.optJSONObject("data");
                    if (dataObj != null) {
                        // optInt gives 0 when "total" is missing. After page 1 the page becomes 2,
                        // (2-1)*20 is not below 0, and no further page is fetched.
                        mTotalPossible = dataObj.optInt("total");
                        // The page only advances when a "data" object is present; otherwise the
                        // next call asks for the same page again.
                        mCurrentPage++;
                    }

                    // Cleared before the price lookup, so another page can be requested while
                    // prices for this one are still loading.
                    mRequestPending = false;
                    if (mListener != null) {

                        // Prices are looked up for the parsed trades and mapped onto them; the
                        // listener receives the list from the always callback.
                        RestApi.getItemPrices(mContext, trades, new RestApiCallback() {
                            @Override
                            public void success(JSONArray result) {
                                Helper.mapPricesToTradeItems(result, trades);
                            }

                            @Override
                            public void always() {
                                mListener.onResults(trades);
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                    mRequestPending = false;
                    if (mListener != null) {
                        mListener.onError(e);
                    }
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), error);
                mRequestPending = false;
                if (mListener != null) {
                    mListener.onError(error);
                }
            }
        });

        // Set before the request is queued, so isRequestPending is already true when nextRequest
        // returns.
        mRequestPending = true;
        Log.d(TAG, "Adding request to queue: GET " + mNextUrl);

        // All search requests share one tag, so they can be handled as a group on the queue.
        req.setTag(TAG);
        TFGlobal.getInstance(mContext).getRequestQueue().add(req);
    }

    private String constructUrl() {
        String url = baseUrl + "trade?";

        String urlParams = "limit=" + String.valueOf(mLimit);

        if(mSearchFilterObject != null){
            // The filter builds the whole query string, including the page size.
            url += mSearchFilterObject.constructSearchQuery(mLimit);
        }else{
            Log.d(TAG, "Search url: " + url);
        }
        return url;
    }

    private String explodeList(List<String> list) {
        return explodeList(list, ",");
    }

    /**
     * Joins the items with the delimiter between them, for example ["a","b"] gives "a,b"; an empty
     * list gives "".
     */
    private String explodeList(List<String> list, String delimiter) {
        String str = "";

        boolean first = true;
        for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
            if (!first) {
                str += delimiter;
            }
            str += iter.next();

            first = false;
        }

        return str;
    }
}
