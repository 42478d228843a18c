/*
 * Implements AdsSupportInterface for subclasses. mShowAds decides whether the banner and the
 * interstitial are used at all. The banner lives in the container passed to initAdView, while the
 * interstitial is loaded lazily and reported to the activity's handler once it has loaded.
 * initAdView has to run first, since showSingleBottomAd needs the container and trackSingleAdView
 * needs the handler it stores. Permission results are also forwarded to EasyPermissions for the
 * activity and every attached support fragment, so their @AfterPermissionGranted methods run.
 */
package com.Evsalix.LiveBible;

import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.Evsalix.LiveBible.util.LogUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Base of the app's activities: the ad banner and interstitial (off for supporters), and the
 * forwarding of permission results to the @AfterPermissionGranted methods.
 */
public abstract class BaseActivity extends AppCompatActivity implements AdsSupportInterface {

	private static final String LOG_TAG = "BaseActivity";
	private static final String BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
	private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
	/**
	 * Message code sent to mAdHandler when an interstitial has loaded; the handler's owner must
	 * recognise it.
	 */
	static final int MSG_SHOW_INTERSTITIAL = 1001;

	protected boolean mShowAds = true;
	/**
	 * Stays false unless a subclass sets it, and while false a loaded interstitial is never
	 * announced.
	 */
	protected boolean mAllowInterstitial = false;
	protected AdView mPublisherAdView;

	private InterstitialAd mInterstitial;
	private ViewGroup mAdContainer;
	private Handler mAdHandler;

	/**
	 * Ads show unless the user is a supporter: a donation stored in "donate" or the supporter
	 * flag, and the ad opt-in "showads_optin" not set.
	 */
	protected void updateAdsConfig() {
		SharedPreferences prefs = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
		// Example: an empty donate value and no supporter flag give supporter false, so ads show;
		// a stored donation with the opt-in true still shows ads.
		boolean supporter = !TextUtils.isEmpty(prefs.getString(Constants.PROP_DONATE, ""))
				|| FrameworkApplication.getInstance().getApplicationFlags(FrameworkApplication.FLAG_SUPPORTER);
		mShowAds = !supporter || prefs.getBoolean(Constants.PROP_SHOWADS_OPTIN, false);
	}

	@Override
	public boolean canShowAds() {
		return mShowAds;
	}

	@Override
	public void initAdView(AppCompatActivity context, Handler handler, View rootView) {
		mAdHandler = handler;
		// A root view that is not a ViewGroup leaves no container, and then showSingleBottomAd
		// always returns false.
		mAdContainer = rootView instanceof ViewGroup ? (ViewGroup) rootView : null;
	}

	@Override
	public void setupAdView(boolean bottomAd, boolean force) {
		if (bottomAd && canShowAds()) {
			showSingleBottomAd(force);
		} else {
			destroyAdViews(true, false);
		}
	}

	@Override
	public void setShowAds(boolean force, boolean scrolling) {
		// force overrides the value from updateAdsConfig and is also passed on as bottomAd, while
		// scrolling becomes the flag that forces the banner to be rebuilt.
		mShowAds = force;
		setupAdView(force, scrolling);
	}

	@Override
	public boolean showSingleBottomAd(boolean force) {
		if (mAdContainer == null) {
			return false;
		}
		// An existing banner is reused unless force is set; forcing destroys the old one first, so
		// the container holds at most one.
		if (mPublisherAdView == null || force) {
			destroyAdViews(true, false);
			try {
				mPublisherAdView = new AdView(this);
				mPublisherAdView.setAdSize(AdSize.SMART_BANNER);
				mPublisherAdView.setAdUnitId(BANNER_UNIT_ID);
				mAdContainer.addView(mPublisherAdView);
				mPublisherAdView.loadAd(new AdRequest.Builder().build());
			} catch (RuntimeException e) {
				LogUtils.LOGW(LOG_TAG, "Banner unavailable: " + e);
				mPublisherAdView = null;
				return false;
			}
		}
		// Also needed when the banner is reused, because destroyAdViews hides the container.
		mAdContainer.setVisibility(View.VISIBLE);
		return true;
	}

	@Override
	public void destroyAdViews(boolean bottomAd, boolean inhibitCache) {
		if (bottomAd && mPublisherAdView != null) {
			if (mAdContainer != null) {
				mAdContainer.removeView(mPublisherAdView);
				mAdContainer.setVisibility(View.GONE);
			}
			// The reference is dropped after destroy, so the next showSingleBottomAd builds a new
			// banner.
			mPublisherAdView.destroy();
			mPublisherAdView = null;
		}
		if (inhibitCache) {
			releaseSingleInterstitial();
		}
	}

	@Override
	public void pauseAdView() {
		if (mPublisherAdView != null) {
			mPublisherAdView.pause();
		}
	}

	@Override
	public void resumeAdView() {
		if (mPublisherAdView != null) {
			mPublisherAdView.resume();
		}
	}

	/**
	 * Shows the interstitial once it is loaded; loads one for the next time otherwise. Returns
	 * true when one was shown.
	 */
	@Override
	public boolean showSingleInterstitial(boolean autoClose) {
		// With autoClose false or ads off, this returns false without starting a load.
		if (!autoClose || !canShowAds()) {
			return false;
		}
		try {
			if (mInterstitial != null && mInterstitial.isLoaded()) {
				mInterstitial.show();
				// A shown interstitial is not reused, so the next call starts a fresh load.
				mInterstitial = null;
				return true;
			}
			// A load already in progress is left alone, so repeated calls never start parallel
			// loads.
			if (mInterstitial == null) {
				mInterstitial = new InterstitialAd(this);
				mInterstitial.setAdUnitId(INTERSTITIAL_UNIT_ID);
				mInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						// The finished load goes to trackSingleAdView, which may ask the
						// activity's handler to call this method again to show it.
						trackSingleAdView(true);
					}
				});
				mInterstitial.loadAd(new AdRequest.Builder().build());
			}
		} catch (RuntimeException e) {
			LogUtils.LOGW(LOG_TAG, "Interstitial unavailable: " + e);
			mInterstitial = null;
		}
		return false;
	}

	@Override
	public void releaseSingleInterstitial() {
		mInterstitial = null;
	}

	/**
	 * A loaded interstitial is offered to the activity's handler as message 1001.
	 */
	@Override
	public void trackSingleAdView(boolean show) {
		if (show && mAllowInterstitial && mAdHandler != null) {
			mAdHandler.sendEmptyMessage(MSG_SHOW_INTERSTITIAL);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		List<Object> receivers = new ArrayList<Object>();
		receivers.add(this);
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			receivers.add(fragment);
		}
		// Keeps only the low 16 bits, so a code the support library tagged for a fragment still
		// matches the code the requester used, e.g. 1005.
		EasyPermissions.onRequestPermissionsResult(requestCode & 0xffff, permissions, grantResults,
				receivers.toArray());
	}
}
