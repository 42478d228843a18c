/*
 * Pager adapter that keeps an ordered list of tab descriptions and builds a new fragment from the
 * stored class and arguments whenever the pager asks for a page. The constructor sets itself as
 * the given ViewPager's adapter and page listener, and addTab and removeTab change the list and
 * then notify the pager.
 */
package com.Evsalix.LiveBible.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Pager adapter that holds a list of titled fragment tabs and attaches
 * itself to the given ViewPager.
 */
public class TabsAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context mContext;
    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    private final ViewPager mViewPager;

    public TabsAdapter(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        mViewPager = pager;
        // Registering here means a caller only needs to construct the adapter and then add tabs.
        mViewPager.setAdapter(this);
        mViewPager.setOnPageChangeListener(this);
    }

    public void addTab(String titleId, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(titleId, clss, args);
        mTabs.add(info);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        // A fresh fragment is created on each call, with the same arguments bundle each time.
        return Fragment.instantiate(mContext, info.fragmentClass.getName(), info.args);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).getTitle();
    }

    /**
     * POSITION_NONE makes the pager recreate every page after notifyDataSetChanged, so removing a
     * tab shifts the later pages and leaves none showing a stale fragment.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * An out-of-range position throws IndexOutOfBoundsException from the list.
     */
    public void removeTab(int position) {
        mTabs.remove(position);
        notifyDataSetChanged();
    }

    static final class TabInfo {
        private final String title;
        private final Class<?> fragmentClass;
        private final Bundle args;

        TabInfo(String title, Class<?> fragmentClass, Bundle args) {
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }

        String getTitle() {
            return title;
        }
    }

}
