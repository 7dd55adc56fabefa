/*
 * Supplies a view pager with an "All" tab at position 0, followed by one tab per entry in
 * mPlatformVisible. Those entries come from Constants.GAMES_ARRAY for a "HomeActivity" caller or
 * from status names for a "TradesActivity" caller. Each tab is a CategoryTabFragment kept in a
 * position-keyed map that getItem, instantiateItem and getItemPosition fill or search. Before any
 * fragment receives its filter, configureSearchFilter rewrites the one shared SearchFilterObject
 * for that position. The same instance is therefore handed to every fragment, holding the state of
 * the position configured last.
 */
package com.obderen.traderflip.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.obderen.traderflip.fragment.CategoryTabFragment;
import com.obderen.traderflip.lib.Constants;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.model.BrowsePreference;
import com.obderen.traderflip.model.CategoryObject;
import com.obderen.traderflip.model.GameModel;
import com.obderen.traderflip.model.SearchFilterObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryTabPagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    private String mCallerTag;
    /**
     * Fragments by pager position, used by getFragment and by the reverse lookup in
     * getItemPosition.
     */
    private Map<Integer, CategoryTabFragment> mCategoryTabFragmentMap;
    /**
     * Index i here is pager position i + 1, because position 0 is the "All" tab.
     */
    private ArrayList<GameModel> mPlatformVisible;
    private SearchFilterObject mSearchFilterObject;
    private CategoryObject mCategory;
    /**
     * Holds the id of the primary tab's platform, or "" while "All" is primary.
     */
    private String mVisiblePlatformId = null;
    private BrowsePreference mBrowsePref = new BrowsePreference();
    /**
     * Layout type pushed to fragments; getItem and getItemPosition realign any fragment whose type
     * differs from it.
     */
    private int mLayoutType = 1;

    public CategoryTabPagerAdapter(Context context, String callerTag, FragmentManager fm, SearchFilterObject searchFilterObject, CategoryObject category) {
        super(fm);
        mCallerTag = callerTag;
        mContext = context;
        mCategory = category;
        mSearchFilterObject = searchFilterObject;

        List<GameModel> platforms = new ArrayList<>();

        // Any other caller tag leaves platforms empty, so the pager shows only the "All" tab.
        switch (mCallerTag) {
            case "HomeActivity":
                platforms = Constants.GAMES_ARRAY;
                break;
            case "TradesActivity":
                // Each status string becomes a placeholder GameModel whose id and nick are both
                // the status, so the tab title and the filter id match.
                for (String status : Constants.STATUS_ALL) {
                    GameModel dummy = new GameModel();
                    dummy.setId(status);
                    dummy.setNick(status);
                    platforms.add(dummy);
                }
                break;
            default:
                break;
        }

        mPlatformVisible = new ArrayList<>();
        for (GameModel platform : platforms) {
            mPlatformVisible.add(platform);
        }

        mCategoryTabFragmentMap = new HashMap<>();
    }

    @Override
    public Fragment getItem(int position) {

        CategoryTabFragment fragment = mCategoryTabFragmentMap.get(position);

        // Runs before the fragment is created or reused, so the shared filter matches this
        // position when it is set below.
        configureSearchFilter(position);

        if (fragment == null) {
            fragment = CategoryTabFragment.newInstance(mCategory, mLayoutType);
            mCategoryTabFragmentMap.put(position, fragment);
        } else {
            if (fragment.getLayoutType() != mLayoutType) {
                fragment.setLayoutType(mLayoutType);
            }
        }

        fragment.setSearchFilter(mSearchFilterObject);

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment the pager restored after recreation does not pass through getItem, so it is
        // kept here as well.
        CategoryTabFragment fragment = (CategoryTabFragment) super.instantiateItem(container, position);
        mCategoryTabFragmentMap.put(position, fragment);
        return fragment;
    }

    public Fragment getFragment(int position) {
        return mCategoryTabFragmentMap.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        CategoryTabFragment fragment = (CategoryTabFragment) object;

        if (fragment.getLayoutType() != mLayoutType) {
            // reset layout type
            fragment.setLayoutType(mLayoutType);
        }

        // find position
        int position = -1;
        // Reverse lookup by value; the position stays -1 if the fragment is not in the map, in
        // which case the filter is passed on unchanged.
        for (Map.Entry<Integer, CategoryTabFragment> entry : mCategoryTabFragmentMap.entrySet()) {
            if (entry.getValue().equals(object)) {
                position = entry.getKey();
            }
        }

        if (position > -1) {
            configureSearchFilter(position);
        }

        fragment.setSearchFilter(mSearchFilterObject);

        // Always unchanged, so notifyDataSetChanged refreshes fragments in place instead of
        // recreating them.
        return POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // remember current visible platform
        GameModel gameObject = position == 0 ? null : mPlatformVisible.get(position - 1);
        mVisiblePlatformId = (gameObject == null) ? "" : gameObject.getId();

        super.setPrimaryItem(container, position, object);
    }

    @Override
    public int getCount() {
        // One extra slot for "All"; three platforms give four tabs.
        return mPlatformVisible.size() + 1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return (position == 0) ? "All" : mPlatformVisible.get(position - 1).getNick();
    }

    private void configureSearchFilter(int position) {
        GameModel gameObject = position == 0 ? null : mPlatformVisible.get(position - 1);
        String platformId = (gameObject == null) ? "" : gameObject.getId();

        // Cleared on every call so a platform or digital flag from another tab never carries over.
        // "All" keeps the list empty.
        mSearchFilterObject.setPlatformList(new ArrayList<String>());
        mSearchFilterObject.setDigital(SearchFilterObject.ANY_MEDIA);

        // For "unknown", the digital flag is set only under an international config.
        if (platformId.equals("unknown")) {
            mSearchFilterObject.addPlatformList("unknown");

            if (TFGlobal.getInstance(mContext).getConfig().isInternational()) {
                mSearchFilterObject.setDigital(SearchFilterObject.DIGITAL_MEDIA);
            }
        } else if (!platformId.isEmpty()) {
            // Any other non-empty id becomes the only platform in the filter.
            mSearchFilterObject.setPlatformList(platformId);
        }
    }
}
