/*
 * Static helpers that an activity calls to post work to a handler, set a shortened action bar
 * subtitle, show one of three picker dialogs, or open a view. Each picker method passes the start
 * time under the same "time" argument key, and removes any earlier dialog with its tag before
 * showing the new one. The two view methods put the same "view" and "param" extras, then merge in
 * the caller's options. One path starts a new ContainerActivity and the other sends a local
 * broadcast.
 */
package com.Evsalix.LiveBible.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.Evsalix.LiveBible.ContainerActivity;
import com.Evsalix.LiveBible.util.LogUtils;

public class UINavigationUtils {

    /**
     * Subtitles are cut to at most this many characters: a 40-character title keeps its first 31,
     * and a 10-character one is kept whole.
     */
    private static final int MAX_TITLE_LENGTH = 31;
    private static final String TAG_CLOCKPICKER = "clockPicker";
    private static final String TAG_DATEPICKER = "datePicker";
    private static final String TAG_TIMEPICKER = "timePicker";
    private static final String PROP_TIME = "time";

    private UINavigationUtils() {
    }

    /**
     * Prefers the activity's own handler when it implements IActivityHandler. Otherwise new
     * Handler() binds to the calling thread's looper, so the runnable reaches the UI thread only
     * when this is called from it, and it throws on a thread without a looper.
     */
    public static void runInUIThread(FragmentActivity fragmentActivity, Runnable runnable) {
        Handler handler;
        if(fragmentActivity instanceof IActivityHandler){
           handler = ((IActivityHandler)fragmentActivity).getHandler();
        }else {
            handler = new Handler();
        }
        handler.post(runnable);
    }

    /**
     * Does nothing for activities that are not AppCompatActivity or that have no support action
     * bar. A null title skips truncation and is passed to setSubtitle unchanged.
     */
    public static void setSubTitle(FragmentActivity fragmentActivity, CharSequence title) {
        if(fragmentActivity instanceof AppCompatActivity){
            if(title != null ){
                int length = Math.min(title.length(), MAX_TITLE_LENGTH);
                title = title.subSequence(0, length);
            }
            //get support action bar not activity
            ActionBar actionbar = ((AppCompatActivity)fragmentActivity).getSupportActionBar();
            if(actionbar != null){
                actionbar.setSubtitle(title);
            }
        }
    }

    public static void showClockPickerDialog(FragmentActivity fragmentActivity, long timeInMillis, ClockPickerFragment.OnPickerTimeSet onPickerTimeSet){
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        ClockPickerFragment filterDialog = new ClockPickerFragment();
        Bundle bundle = new Bundle();
        // The fragment receives the starting time through its arguments bundle under the shared
        // "time" key.
        bundle.putLong(PROP_TIME, timeInMillis);
        filterDialog.setArguments(bundle);
        filterDialog.setOnPickerTimeSet(onPickerTimeSet);

        // Any dialog already registered under this tag is removed in its own committed transaction
        // before show(). addToBackStack(null) records that removal so back navigation can reverse
        // it.
        Fragment prev = fragmentManager.findFragmentByTag(TAG_CLOCKPICKER);
        if (prev != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }
        filterDialog.show(fragmentManager, TAG_CLOCKPICKER);
    }

    /**
     * Same steps as the clock picker, but keyed by the date picker tag, so the three dialog kinds
     * never replace each other.
     */
    public static void showDatePickerDialog(FragmentActivity fragmentActivity, long timeInMillis, DatePickerFragment.OnPickerDateSet onPickerDateSet){
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(PROP_TIME, timeInMillis);
        datePickerFragment.setArguments(bundle);
        datePickerFragment.setOnPickerDateSet(onPickerDateSet);

        Fragment prev = fragmentManager.findFragmentByTag(TAG_DATEPICKER);
        if (prev != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }
        datePickerFragment.show(fragmentManager, TAG_DATEPICKER);
    }

    /**
     * Same steps again with the time picker tag and callback type.
     */
    public static void showTimePickerDialog(FragmentActivity fragmentActivity, long timeInMillis, TimePickerFragment.OnPickerTimeSet onPickerTimeSet){
        FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(PROP_TIME, timeInMillis);
        timePickerFragment.setArguments(bundle);
        timePickerFragment.setOnPickerTimeSet(onPickerTimeSet);

        Fragment prev = fragmentManager.findFragmentByTag(TAG_TIMEPICKER);
        if (prev != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(prev);
            ft.addToBackStack(null);
            ft.commit();
        }
        timePickerFragment.show(fragmentManager, TAG_TIMEPICKER);
    }

    /**
     * Any exception from building or starting the intent is logged and swallowed, so the caller
     * gets no sign of failure.
     */
    public static void startActivityView(FragmentActivity from, int viewId, long param, Bundle options){
        try {
            Intent intent = new Intent(from, ContainerActivity.class);
            intent.putExtra("view", viewId);
            intent.putExtra("param", param);
            if(options != null){
                // Options are merged after "view" and "param", so an options bundle carrying
                // either key overrides the values set above.
                intent.putExtras(options);
            }
            from.startActivity(intent);
        }catch (Exception e){
            LogUtils.LOGE("viewFragment", "Could not start activity:"+e.getMessage());
        }
    }

    /**
     * The intent goes only to receivers in this app registered with LocalBroadcastManager for this
     * action. If none is listening, nothing happens and no error is raised.
     */
    public static void switchToView(FragmentActivity from, int viewId, long param, Bundle options){
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(from);
        Intent intent = new Intent("com.evsalix.livebible.viewer");
        intent.putExtra("view", viewId);
        intent.putExtra("param", param);
        if(options != null){
            intent.putExtras(options);
        }
        broadcaster.sendBroadcast(intent);
    }
}
