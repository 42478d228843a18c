package com.Evsalix.LiveBible.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.Evsalix.LiveBible.R;

import java.lang.ref.WeakReference;

/**
 * A basic tab listener that hooks to a simple Fragment
 */
public class TabFragmentListener<T extends Fragment> implements ActionBar.TabListener {

    /**
     * Fragment shown for one action bar tab; it is created once, then only attached and detached
     * as the tab is selected and unselected.
     */
    private final Class<T> mClass;
    private final Bundle mArgs;
    private final String mTag;
    /**
     * Weak reference so this listener does not keep a destroyed activity alive.
     */
    private WeakReference<FragmentActivity> mActivity;
    private Fragment mFragment;

    public TabFragmentListener(FragmentActivity activity, String tag, Class<T> clz, Bundle args) {
        mActivity = new WeakReference<>(activity);
        mTag = tag;
        mClass = clz;
        mArgs = args;
        // Reuse a fragment the fragment manager restored under this tag, detached until selected.
        mFragment = activity.getSupportFragmentManager().findFragmentByTag(mTag);
        if (mFragment != null && !mFragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(mFragment);
            ft.commit();
        }
    }

    /* The following are each of the ActionBar.TabListener callbacks */

    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    /* Check if the fragment is already initialized */
        if (mFragment == null) {
        /* If not, instantiate and add it to the activity */
            mFragment = Fragment.instantiate(mActivity.get(), mClass.getName(), mArgs);
            // Tagged so the fragment can be found through the fragment manager; detaching later
            // keeps its instance and state.
            fragmentTransaction.add(R.id.content_frame, mFragment, mTag);
        } else {
        /* If it exists, simply attach it in order to show it */
            fragmentTransaction.attach(mFragment);
        }
    }

    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        if (mFragment != null) {
        /* Detach the fragment, because another one is being attached */
            fragmentTransaction.detach(mFragment);
        }
    }

}
