package com.obderen.traderflip.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

/**
 * Makes the pager's tabs wrap around: a drag past the last page shows the first, a drag before
 * the first shows the last. With a preference key it also stores the selected page under it.
 */
public class CircularPageScrollerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager mViewPager;
    private SharedPreferences mPreferences;
    private String mPrefKey;
    private int mCurrentPosition;
    private int mScrollState;

    public CircularPageScrollerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
        mCurrentPosition = viewPager.getCurrentItem();
    }

    public CircularPageScrollerHandler(ViewPager viewPager, Context context, String prefKey) {
        this(viewPager);
        mPreferences = context.getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
        mPrefKey = prefKey;
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
        if (mPreferences != null) {
            mPreferences.edit().putInt(mPrefKey, position).apply();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // A drag that ends without settling on another page was made against an end.
        if (state == ViewPager.SCROLL_STATE_IDLE && mScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            int last = mViewPager.getAdapter().getCount() - 1;
            if (mCurrentPosition == 0) {
                mViewPager.setCurrentItem(last, false);
            } else if (mCurrentPosition == last) {
                mViewPager.setCurrentItem(0, false);
            }
        }
        mScrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
