/*
 * Drives an item search panel: a text bar, per-game filter spinners and a four-row horizontal
 * carousel, all backed by RestApi.searchItems. Every request sends the shared mSearchItemObject,
 * which newResults rewrites (page 1, name, filters) and nextResults advances page by page as the
 * carousel scrolls. The constructor fires the first search, and whichever answer comes back first
 * builds the adapter and scroll listener. Picking an item opens a Have/Want dialog. In item mode
 * that choice goes to SearchItemCallback; in trade mode it is stored with the trade-only filters
 * in mSearchTradeObject and handed to SearchTradeCallback.
 */
package com.obderen.traderflip.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.adapter.ItemAdapter;
import com.obderen.traderflip.model.GameModel;
import com.obderen.traderflip.model.ItemModel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search {
    Context mContext;
    View mParent;
    TextView mSteamHint;
    SearchItemCallback mSearchItemCallback;
    SearchTradeCallback mSearchTradeCallback;
    /**
     * Backs the carousel in this order: Steam inventory items, then the custom item (item mode
     * only), then search results. Later pages are appended at the end.
     */
    List<ItemModel> mSearchItems;
    /**
     * Parsed once from the Steam inventory answer and kept so that each new search can put these
     * items back in front of the fresh results.
     */
    List<ItemModel> mSteamItems;
    private JSONObject mSearchItemObject = new JSONObject();
    /**
     * Collects the trade-only paint and certification filters plus target and item_id from the
     * dialog; the same object is passed to searchTrade on each pick.
     */
    private JSONObject mSearchTradeObject = new JSONObject();
    /**
     * One throttle instance is shared by every text change in the search bar.
     */
    Throttle mSearchThrottle = new Throttle(400);
    ItemAdapter mItemAdapter;
    RecyclerView mSearchRecyclerView;
    private GameModel mGame;
    private EndlessRecyclerViewScrollListener mScrollListener;

    EditText mSearchBar;
    Spinner mFilterKeyword;
    Spinner mFilterType;
    Spinner mFilterWeapon;
    Spinner mFilterCategory;
    Spinner mFilterRarity;
    Spinner mFilterQuality;
    Spinner mFilterColor;
    Spinner mFilterExterior;
    Spinner mFilterStattrak;
    Spinner mFilterPaint;
    Spinner mFilterCertification;

    public void setGame(GameModel game) {
        mGame = game;
    }

    public interface SearchItemCallback {
        void addItem(ItemModel itemModel, boolean have);
    }

    public interface SearchTradeCallback {
        void searchTrade(JSONObject trade);
        void clearSearch();
    }

    /**
     * Item mode: picked items go to searchItemCallback, the custom item is shown and a Steam
     * inventory may be loaded.
     */
    public Search(Context context, View parent, GameModel gameModel, SearchItemCallback searchItemCallback) {
        this(context, parent, gameModel, searchItemCallback, null);
    }

    /**
     * Trade mode: the hint text changes, Rocket League gains paint and certification filters, and
     * picks build a trade query for searchTradeCallback.
     */
    public Search(Context context, View parent, GameModel gameModel, SearchTradeCallback searchTradeCallback) {
        this(context, parent, gameModel, null, searchTradeCallback);
    }

    /**
     * parent must hold every view looked up below, and gameModel must be non-null because its game
     * id is read right away. If both callbacks are given, the item callback wins on a pick, but
     * the hint, the trade-only filters and the clear notification still follow the trade callback.
     */
    public Search(Context context, View parent, GameModel gameModel, SearchItemCallback searchItemCallback, final SearchTradeCallback searchTradeCallback) {
        mSearchItemCallback = searchItemCallback;
        mSearchTradeCallback = searchTradeCallback;
        mContext = context;
        mParent = parent;
        mGame = gameModel;
        mSearchItemObject = new JSONObject();
        TextView searchHint = (TextView)parent.findViewById(R.id.item_search_hint);
        if (mSearchTradeCallback != null) {
            searchHint.setText(R.string.edit_search_trades);
        }
        mSteamHint = (TextView)parent.findViewById(R.id.item_steam_hint);
        mSteamHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Helper.showSteamConnect(mContext);
            }
        });
        resetSearchObject();
        // mScrollListener stays null until the first search answer arrives and initializeAdapter
        // runs, hence the null check in newResults. A newResults answer that comes first builds
        // the carousel, and this older one is then dropped.
        RestApi.searchItems(context, mSearchItemObject, new RestApiCallback() {
            @Override
            public void success(JSONObject data) {
                if (mItemAdapter == null) {
                    initializeAdapter(data);
                }
            }
        });

        mSearchBar = (EditText)parent.findViewById(R.id.item_search_bar);
        mSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action searches at once, outside the throttle. Returning false
                // leaves the event unconsumed, so the default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    newResults(false);
                }
                return false;
            }
        });

        mSearchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Throttled so typing doesn't fire a request per keystroke
                mSearchThrottle.attempt(new ThrottleCallback() {
                    @Override
                    public void success() {
                        newResults(false);
                    }
                });

            }
        });

        Button clearSearch = (Button)parent.findViewById(R.id.item_search_clear);
        clearSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // newResults(true) resets every spinner, cuts the request body back to just the
                // game and sends an empty name; the bar's own text is not touched here.
                newResults(true);
                if (mSearchTradeCallback != null) {
                    mSearchTradeCallback.clearSearch();
                }
            }
        });

        Button toggleFilters = (Button)parent.findViewById(R.id.item_search_filters_toggle);
        final LinearLayout filtersList = (LinearLayout)parent.findViewById(R.id.item_search_filters);
        toggleFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filtersList.getVisibility() == View.VISIBLE) {
                    filtersList.setVisibility(View.GONE);
                } else {
                    filtersList.setVisibility(View.VISIBLE);
                }
            }
        });

        // All spinners are looked up for every game, but only those passed to addFilter below
        // become visible and get entries. All of them are still set back to position 0 on clear.
        mFilterKeyword = (Spinner)parent.findViewById(R.id.item_search_filter_keyword);
        mFilterType = (Spinner)parent.findViewById(R.id.item_search_filter_type);
        mFilterWeapon = (Spinner)parent.findViewById(R.id.item_search_filter_weapon);
        mFilterCategory = (Spinner)parent.findViewById(R.id.item_search_filter_category);
        mFilterRarity = (Spinner)parent.findViewById(R.id.item_search_filter_rarity);
        mFilterQuality = (Spinner)parent.findViewById(R.id.item_search_filter_quality);
        mFilterColor = (Spinner)parent.findViewById(R.id.item_search_filter_color);
        mFilterExterior = (Spinner)parent.findViewById(R.id.item_search_filter_exterior);
        mFilterStattrak = (Spinner)parent.findViewById(R.id.item_search_filter_stattrak);
        mFilterPaint = (Spinner)parent.findViewById(R.id.item_search_filter_paint);
        mFilterCertification = (Spinner)parent.findViewById(R.id.item_search_filter_certification);

        // Game ids not listed here get no filters.
        switch (mGame.getGameId()) {
            case "csgo":
                addFilter(mFilterType, R.array.filters_csgo_type, "type");
                addFilter(mFilterWeapon, R.array.filters_csgo_weapon, "weapon");
                addFilter(mFilterExterior, R.array.filters_csgo_exterior, "exterior");
                addFilter(mFilterRarity, R.array.filters_csgo_rarity, "rarity");
                addFilter(mFilterStattrak, R.array.filters_csgo_stattrak, "stattrak");
                break;
            case "dota2":
                addFilter(mFilterType, R.array.filters_dota2_type, "type");
                addFilter(mFilterRarity, R.array.filters_dota2_rarity, "rarity");
                addFilter(mFilterQuality, R.array.filters_dota2_quality, "quality");
                break;
            case "fallout76":
                addFilter(mFilterCategory, R.array.filters_fallout76_type, "type");
                break;
            case "fortnite":
                addFilter(mFilterCategory, R.array.filters_fortnite_category, "category");
                break;
            case "h1z1-kotk":
                addFilter(mFilterType, R.array.filters_h1z1_kotk_type, "type");
                addFilter(mFilterWeapon, R.array.filters_h1z1_kotk_weapon, "weapon");
                addFilter(mFilterColor, R.array.filters_h1z1_kotk_color, "color");
                addFilter(mFilterRarity, R.array.filters_h1z1_kotk_rarity, "rarity");
                break;
            case "pubg":
                addFilter(mFilterKeyword, R.array.filters_pubg_keyword, "keyword");
                break;
            case "rl":
                addFilter(mFilterCategory, R.array.filters_rl_category, "category");
                addFilter(mFilterRarity, R.array.filters_rl_rarity, "rarity");
                if (mSearchTradeCallback != null) {
                    // Trade-only filters: their choices go into mSearchTradeObject and do not
                    // trigger a search.
                    addFilter(mFilterPaint, R.array.filters_rl_paint, "paint", true);
                    addFilter(mFilterCertification, R.array.filters_rl_certification, "certification", true);
                }
                break;
        }
    }

    private void addFilter(Spinner spinner, int array, final String key) {
        addFilter(spinner, array, key, false);
    }

    /**
     * isTrade decides where a choice lands: either in the trade query object, or in a fresh item
     * search via newResults with this key.
     */
    private void addFilter(Spinner spinner, int array, final String key, final boolean isTrade) {
        spinner.setVisibility(View.VISIBLE);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mContext, array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The label shown in the spinner is turned into a slug, and that slug is the value
                // sent.
                final String value = Helper.slug(adapterView.getItemAtPosition(pos).toString());
                // Position 0 is the "any" entry and clears the filter
                if (isTrade) {
                    if (pos > 0) {
                        try {
                            mSearchTradeObject.put(key, value);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mSearchTradeObject.remove(key);
                    }
                } else {
                    // A non-trade choice starts a new page-1 search; passing null tells newResults
                    // to drop the key from the request.
                    if (pos > 0) {
                        newResults(key, value);
                    } else {
                        newResults(key, null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Runs once, on the first search answer. It builds the list, the adapter, the click dialog and
     * the endless-scroll listener for the carousel.
     */
    private void initializeAdapter(JSONObject data) {
        final JSONArray arr = data.optJSONArray("list");
        mSearchItems = ItemModel.parseItems(arr);
        appendCustomItem();
        mItemAdapter = new ItemAdapter(mContext, mSearchItems);
        mSearchRecyclerView = (RecyclerView)mParent.findViewById(R.id.item_search_carousel);
        mSearchRecyclerView.setAdapter(mItemAdapter);
        // A span count of 4 with horizontal orientation lays items out in four rows that scroll
        // sideways.
        LinearLayoutManager layoutManager = new GridLayoutManager(mContext, 4, LinearLayoutManager.HORIZONTAL, false);
        mSearchRecyclerView.setLayoutManager(layoutManager);
        mItemAdapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final ItemModel item) {
                // Index 0 is Have and index 1 is Want; the handler below relies on that order.
                String[] itemActions = new String[] { "Have", "Want" };
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(item.getName());
                builder.setItems(itemActions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The item callback is checked first, so when both callbacks are set a
                        // pick never builds a trade query.
                        if (mSearchItemCallback != null) {
                            mSearchItemCallback.addItem(item, which == 0);
                        } else if (mSearchTradeCallback != null) {
                            try {
                                // target and item_id are overwritten on each pick, while paint and
                                // certification keep their last chosen values.
                                mSearchTradeObject.put("target", which == 0 ? "have" : "want");
                                mSearchTradeObject.put("item_id", item.getId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mSearchTradeCallback.searchTrade(mSearchTradeObject);
                        }

                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        // Each page the listener asks for is loaded by nextResults, which sends page + 1.
        mScrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                nextResults(page);
            }
        };
        mSearchRecyclerView.addOnScrollListener(mScrollListener);
        // The inventory is fetched only for Steam games in item mode. An error shows the hint that
        // opens the Steam connect flow.
        if (mGame.isSteamGame() && mSearchItemCallback != null) {
            RestApi.getSteamInventory(mContext, mGame.getId(), mGame.getAppid(), new RestApiCallback() {
                @Override
                public void success(JSONObject data) {
                    final JSONArray arr = data.optJSONArray("items");
                    // An answer without an items array leaves the list unchanged and shows no
                    // hint.
                    if (arr != null) {
                        mSteamItems = ItemModel.parseItems(arr);
                        appendSteamInventory();
                    }
                }
                @Override
                public void error(JSONObject data) {
                    mSteamHint.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void appendCustomItem() {
        if (mSearchItemCallback != null) {
            // Inserted at index 0; a later appendSteamInventory puts the Steam items in front of
            // it.
            mSearchItems.add(0, ItemModel.createCustomItem(mGame.getGameId()));
        }
    }

    /**
     * Prepends the stored Steam items so they come before the custom item and the results, then
     * redraws the whole list.
     */
    private void appendSteamInventory() {
        if (mSteamItems != null) {
            mSearchItems.addAll(0, mSteamItems);
            mItemAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the body with one that holds only game, so page, name and every filter key are
     * dropped.
     */
    private void resetSearchObject() {
        mSearchItemObject = new JSONObject();
        try {
            mSearchItemObject.put("game", mGame.getGameId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the next page of the current search onto the end of the list. Example: the listener
     * passes page 2, so page 3 is requested; if newResults sets the page back to 1 before the
     * answer arrives, 1 <= 2 holds and the answer is dropped.
     */
    private void nextResults(final int page) {

        try {
            mSearchItemObject.put("page", page + 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestApi.searchItems(mContext, mSearchItemObject, new RestApiCallback() {
            @Override
            public void success(JSONObject data) {
                // newResults has put the page back to 1 since, so this page of the old search is
                // not added.
                if (mSearchItemObject.optInt("page") <= page) {
                    return;
                }
                final JSONArray arr = data.optJSONArray("list");

                List<ItemModel> newItems = ItemModel.parseItems(arr);
                int previousSize = mSearchItems.size();
                mSearchItems.addAll(newItems);
                // Only the new tail is announced, so items already shown keep their positions.
                mItemAdapter.notifyItemRangeInserted(previousSize, newItems.size());
            }
        });
    }

    private void newResults(String filterKey, String filterValue) {
        newResults(filterKey, filterValue, false);
    }
    private void newResults(boolean isClear) {
        newResults(null, null, isClear);
    }
    /**
     * Rebuilds the request for page 1 and replaces the list with its answer. With isClear, the
     * spinners and the body are reset and the name is empty; otherwise the name is the bar text.
     */
    private void newResults(String filterKey, String filterValue, boolean isClear) {
        String keywords = "";

        if (isClear) {
            mFilterKeyword.setSelection(0);
            mFilterType.setSelection(0);
            mFilterWeapon.setSelection(0);
            mFilterCategory.setSelection(0);
            mFilterRarity.setSelection(0);
            mFilterQuality.setSelection(0);
            mFilterColor.setSelection(0);
            mFilterExterior.setSelection(0);
            mFilterStattrak.setSelection(0);
            mFilterPaint.setSelection(0);
            mFilterCertification.setSelection(0);
            resetSearchObject();
        } else {
            keywords = mSearchBar.getText().toString();
            // The keyword filter is appended to the search text instead of sent as its own field
            if (filterKey != null && filterValue != null && filterKey.equals("keyword")) {
                // Example: bar text ak with keyword value x gives the name "ak x". The keyword is
                // not stored, so a later text search sends the bar text alone.
                keywords += " "+filterValue;
            }
        }

        // Lets the endless-scroll listener count pages from the start again for the new result
        // set.
        if (mScrollListener != null) {
            mScrollListener.resetState();
        }
        try {
            mSearchItemObject.put("page", 1);
            mSearchItemObject.put("name", keywords);
            // Other filters stay in the body across later searches until their spinner goes back
            // to position 0 or the search is cleared.
            if (filterKey != null && filterValue != null && !filterKey.equals("keyword")) {
                mSearchItemObject.put(filterKey, filterValue);
            } else if (filterKey != null && filterValue == null) {
                mSearchItemObject.remove(filterKey);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestApi.searchItems(mContext, mSearchItemObject, new RestApiCallback() {
            @Override
            public void success(JSONObject data) {
                // Before the first search's answer, this one builds the carousel.
                if (mItemAdapter == null) {
                    initializeAdapter(data);
                    return;
                }
                // The contents are rebuilt in the same order as at start: results, then the custom
                // item at the front, then the Steam items ahead of it.
                mSearchItems.clear();
                final JSONArray arr = data.optJSONArray("list");

                List<ItemModel> newItems = ItemModel.parseItems(arr);
                mSearchItems.addAll(newItems);

                appendCustomItem();

                // appendSteamInventory notifies the adapter itself, so only the other branch
                // notifies here.
                if (mSteamItems != null) {
                    appendSteamInventory();
                } else {
                    mItemAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
