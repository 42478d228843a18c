/*
 * Declares what an ad component must provide: initialising with an activity, handler and root
 * view; setting up, showing, pausing, resuming and destroying ad views; and handling a single
 * bottom ad and an interstitial.
 */
package com.Evsalix.LiveBible;

import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public interface AdsSupportInterface {

    boolean canShowAds();

    void destroyAdViews(boolean bottomAd, boolean inhibitCache);

    void setShowAds(boolean force, boolean scrolling);

    void setupAdView(boolean bottomAd, boolean force);

    void initAdView(AppCompatActivity context, Handler handler, View rootView);

    void pauseAdView();

    void resumeAdView();

    boolean showSingleBottomAd(boolean force);

    boolean showSingleInterstitial(boolean autoClose);

    void releaseSingleInterstitial();

    void trackSingleAdView(boolean show);
}
