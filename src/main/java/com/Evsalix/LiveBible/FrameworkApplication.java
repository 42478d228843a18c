/*
 * Keeps process-wide state for the app: a singleton instance, a set of bit flags, the resolved
 * storage folder, the cached active subscription and a daily stats tracker. onCreate publishes the
 * instance and calls reloadConfig. reloadConfig resolves storage, reloads the tracker, reads the
 * stored subscription and recomputes the supporter flag. Billing results enter through
 * addPurchases, which merges them into the stored Subscription, updates the "donate" preference
 * and the supporter flag, and writes everything back through AppStorage. Storage, tracker and
 * subscription are loaded lazily by their getters when not yet cached.
 */
package com.Evsalix.LiveBible;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.Evsalix.LiveBible.iap.Purchase;
import com.Evsalix.LiveBible.iap.SubscribeInfo;
import com.Evsalix.LiveBible.util.AnalyticsUtils;
import com.Evsalix.LiveBible.util.EulaHelper;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.LogUtils;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.List;

public class FrameworkApplication extends Application {
  private static final String LOG_TAG = "Application";

  // Folder names
  private final static String LEGACY_FOLDER = "/LiveBible";

  // Application instance singleton
  static  FrameworkApplication s_Instance;

  /**
   * Guards the assignments to s_Instance and the whole body of setupApplicationPackage.
   */
  final Object mLock = new Object();

  // Application flags (FLAG_*)
  int mFlags = 0;
  // Support resetting cache 
  public static final int FLAG_RESET_CACHE = 0x00000001;
  // SDPath not avaliable
  public static final int FLAG_SDPATH_UNAVAILABLE = 0x00000002;
  // Supporter membership (donation)
  public static final int FLAG_SUPPORTER = 0x00000004;
  public static final int FLAG_ACTION_VIEW = 0x00000008;
  // User has purchase, consume it
  public static final int FLAG_CONSUME_PURCHASE = 0x00000010;
  
  /**
   * Built by resetStorage and always ends with a path separator; null or empty makes
   * getApplicationStorage rebuild it.
   */
  String mAppStorage = null;
  /**
   * Cached active subscription; null means none is known, and getSubscribeTimeRemaining then
   * rereads storage on every call.
   */
  SubscribeInfo mSubscribe = null;
  StatsTracker  mTracker = null;

  /**
   * Returns the days left on the active subscription, or -1 when none is stored.
   */
  public int getSubscribeTimeRemaining() {
    if (mSubscribe == null)
      mSubscribe = getActiveSubscription(null);
    return (mSubscribe != null) ? mSubscribe.daysRemaining() : -1;
  }

  public StatsTracker getStatsTracker() {
    if (mTracker == null)
      resetTracker();
    return mTracker;
  }

  public void saveStatsTracker() {
    if (mTracker == null)
      mTracker = new StatsTracker();
    AppStorage.writeStatsTracker(this, null, mTracker);
  }
  
  /**
   * Reloads the tracker from storage and resets its session when neither last_action nor
   * current_date falls on today. If the read yields null, mTracker stays null and nothing is
   * saved.
   */
  public void resetTracker() {
    mTracker = AppStorage.readStatsTracker(this, null);
    if (mTracker != null) {
      if ((!StatsTracker.isCurrentDay(mTracker.last_action)) && (!StatsTracker.isCurrentDay(mTracker.current_date)))
        mTracker.resetSession();
      saveStatsTracker();
    }
  }

  /**
   * Throws until onCreate has run, and again after onTerminate clears the instance.
   */
  public static FrameworkApplication getInstance() {
    if (null != s_Instance)
      return s_Instance;

    throw new RuntimeException("Object not valid");
  }

  /**
   * Without FLAG_CONSUME_PURCHASE the bits are simply ORed in. With it, the bits are stored only
   * when at least one removal succeeds. For example, if neither "android.test." nor
   * "livebible.starter" is found, the method returns and leaves mFlags unchanged. Both names are
   * compared against the whole sku, ignoring case.
   */
  public void setApplicationFlags(int opt) {
    // Consuming a purchase removes the test and starter subscriptions first
    if (0 != (FLAG_CONSUME_PURCHASE & opt)) {
      if (removeSubscription("android.test."))
        mFlags |= opt;
      if (!removeSubscription("livebible.starter"))
        return;
    }

    mFlags = opt | mFlags;
  }

  /**
   * True if any bit of opt is set. For example, FLAG_SUPPORTER|FLAG_RESET_CACHE (0x5) is true when
   * only 0x4 is set.
   */
  public boolean getApplicationFlags(int opt) {
    return (0 != (opt & mFlags));
  }

  public void clearApplicationFlags(int opt) {
    mFlags &= ~opt;
  }

  /**
   * Returns the first entry that is a subscription and whose sku matches, ignoring case; a null or
   * empty skuPath matches any such entry.
   */
  private SubscribeInfo findActiveSubscription(Subscription subscrip, String skuPath) {
    if ((null == subscrip) || (null == subscrip.subs) || (subscrip.subs.size() == 0))
      return null;

    for (SubscribeInfo sub:subscrip.subs) {
      if (sub.isSubscription()) {
        if (TextUtils.isEmpty(skuPath) || skuPath.equalsIgnoreCase(sub.sku))
          return sub;
      }
    }
    
    return null;
  }

  /**
   * A null or empty list first resets ad opt-in (when no donation is saved) and clears mSubscribe.
   * A non-empty list only clears mSubscribe, so the first purchase with days left becomes the new
   * active one. Purchases in state 0 are added; any other state removes the stored entry with the
   * same sku and drops the "donate" preference. A null list writes the stored subscription back
   * unchanged.
   */
  public void addPurchases(List<Purchase> purchase) {
    Subscription subscrip = AppStorage.readSubscription(this, null);
    clearSubscription((purchase == null) || (purchase.size() <= 0));
    if (purchase != null) {
      if (purchase.size() == 0)
        subscrip.subs.clear();
      for (Purchase purch:purchase) {
        if (purch.getPurchaseState() == 0) {
          SubscribeInfo sn = SubscribeInfo.fromPurchase(purch);
          subscrip.subs.add(sn);
          if ((mSubscribe == null) && (sn.daysRemaining() > 0))
            mSubscribe = sn;
        } else {
          for (SubscribeInfo sb:subscrip.subs) {
            if (!purch.getSku().equalsIgnoreCase(sb.sku)) {
              continue;
            }
            // Removing during the for-each is followed at once by break, which avoids a
            // ConcurrentModificationException from the iterator.
            subscrip.subs.remove(sb);
            setDonate(null);
            break;
          }
        }
      }
      if (mSubscribe != null) {
        // setDonate only records skus starting with "app.donation." or "livebible.starter", but
        // the supporter flag is set for any active sku.
        setDonate(mSubscribe.sku);
        setApplicationFlags(FrameworkApplication.FLAG_SUPPORTER);
      }
      if (subscrip.subs.size() == 0)
        clearSubscription(true);
    }
    AppStorage.writeSubscription(this, null, subscrip);
  }

  public SubscribeInfo getActivePurchase() {
    return mSubscribe;
  }

  /**
   * With remAll, turns on "showads_optin" only when no "donate" value is saved. In every case it
   * forgets the cached subscription.
   */
  public void clearSubscription(boolean remAll) {
    if (remAll) {
      SharedPreferences mPrefs = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
      // Enable ad opt-in if never donated
      if (!TextUtils.isEmpty(mPrefs.getString("donate", "")))
          ; // Nothing to do
      else
        mPrefs.edit().putBoolean("showads_optin", true).commit();
    }
    mSubscribe = null;
  }

  public SubscribeInfo getActiveSubscription(String skuPath) {
    return findActiveSubscription(AppStorage.readSubscription(this, null), skuPath);
  }

  /**
   * Removes only the first entry whose sku equals skuPath, ignoring case, then persists the result
   * and recomputes mSubscribe from what is left. skuPath must be non-null whenever entries exist.
   */
  public boolean removeSubscription(String skuPath) {
    boolean found = false;
    Subscription subscrip = AppStorage.readSubscription(this, null);
    if (null != subscrip) {
      if (null != subscrip.subs) {
        for (SubscribeInfo sub:subscrip.subs) {
          if (skuPath.equalsIgnoreCase(sub.sku)) {
            found = true;
            subscrip.subs.remove(sub);
            if (subscrip.subs.size() == 0)
              clearSubscription(true);
            AppStorage.writeSubscription(this, null, subscrip);
            mSubscribe = findActiveSubscription(subscrip, null);
            break;
          }
        }
      }
    }
    return found;
  }

  public String getApplicationStorage() {
    if (TextUtils.isEmpty(mAppStorage))
      resetStorage();
    return mAppStorage;
  }

  /**
   * On first use, picks "sdRoot" if the legacy external folder exists and is writable, otherwise
   * "appFiles", and persists that choice. A saved "sdRoot" whose folder is unwritable or whose
   * media is unmounted sets FLAG_SDPATH_UNAVAILABLE. It also switches the preference to "appFiles"
   * and falls back to the app folder.
   */
  private void resetStorage() {
    SharedPreferences mPrefs = getSharedPreferences("LookupPrefs", MODE_PRIVATE);

    String mDirPref = mPrefs.getString("storage_dir", "");
    if (TextUtils.isEmpty(mDirPref)) {
      File mlegacyDir = new File(Environment.getExternalStorageDirectory(), LEGACY_FOLDER);
      if ((mlegacyDir.exists()) && mlegacyDir.canWrite()) {
        mPrefs.edit().putString("storage_dir", "sdRoot").commit();
        mDirPref = "sdRoot";
      } else {
        mPrefs.edit().putString("storage_dir", "appFiles").commit();
        mDirPref = "appFiles";
      }
    }

    StringBuffer mStorage = null;
    if ("sdRoot".equalsIgnoreCase(mDirPref)) {
      File mExternFolder = new File(Environment.getExternalStorageDirectory(), LEGACY_FOLDER);
      mStorage = new StringBuffer(mExternFolder.getPath());
      if ((!mExternFolder.canWrite()) || (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(Environment.getExternalStorageState()))) {
        mStorage = null;
        setApplicationFlags(FrameworkApplication.FLAG_SDPATH_UNAVAILABLE);
        mPrefs.edit().putString("storage_dir", "appFiles").commit();
      }
      if (!TextUtils.isEmpty(mStorage)) {
        mExternFolder.mkdirs();
      }
    }

    if (TextUtils.isEmpty(mStorage)) {
      File mAppFolder = AppStorage.getApplicationStorageDirectory(this);
      mStorage = new StringBuffer(mAppFolder.getPath());
      mAppFolder.mkdirs();
    }

    // Every storage reset, including each reloadConfig, deletes all rows under the provider's base
    // URI.
    getContentResolver().delete(DataProvider.BASE_CONTENT_URI, null, null);
    // Appends a trailing separator so callers can concatenate file names, e.g. "/x/LiveBible"
    // becomes "/x/LiveBible/".
    if (mStorage.charAt(mStorage.length() - 1) != File.separatorChar) {
      mStorage.append(File.separatorChar);
      (new File(mStorage.toString())).mkdirs();
    }
    mAppStorage = mStorage.toString();
  }

  private void setDonate(String purhase) {
    SharedPreferences pref = getSharedPreferences("LookupPrefs", MODE_PRIVATE);
    SharedPreferences.Editor edit = pref.edit();
    if (!TextUtils.isEmpty(purhase)) {
      if (purhase.startsWith("app.donation.") || purhase.startsWith("livebible.starter"))
        edit.putString("donate", purhase);
    } else {
      edit.remove("donate");
    }
    edit.commit();
  }

  /**
   * Creates the app storage and external cache folders when missing; a null folder is skipped.
   */
  private void setupApplicationStorage() {
    File target = AppStorage.getApplicationStorageDirectory(FrameworkApplication.this);
    if ((target != null) && !target.exists())
      target.mkdirs();
    target = AppStorage.getExternalCacheDir(FrameworkApplication.this);
    if ((target != null) && !target.exists())
      target.mkdirs();
  }

  /**
   * Setup application default package
   */
  public void setupApplicationPackage() {
    // Runs the upgrades, wipes FeedPrefs and ServPrefs, and deletes the feed folder. Any exception
    // is logged and swallowed, so the remaining steps are skipped silently.
    synchronized (mLock) {
      try {
        setupApplicationStorage();
        String mIndex = BookUtils.getAppStorage(this);
        BibleStorage.FixBookNaming(mIndex);
        FeedStorage.UpgradeDbFeeds(this);
        NoteStorage.UpgradeDbNote(this);

        SharedPreferences prefs = getSharedPreferences("FeedPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        prefs = getSharedPreferences("ServPrefs", MODE_PRIVATE);
        editor = prefs.edit();
        editor.clear();
        editor.commit();

        File target = BibleStatic.getFeedDir(this);
        IOUtilities.deleteFileOrDirectory(target, true);
      } catch (Exception ex) {
        LogUtils.LOGE(LOG_TAG, "Failed to setup application package.");
      }
    }	// synchronized
  }

  /**
   * Method reloadConfig
   * Internal method reloads current preference
   * in application class.
   */
  public void reloadConfig() {
    SharedPreferences prefs = getSharedPreferences("LookupPrefs", MODE_PRIVATE);

    // Only ever turns opt-out on; a stored true leaves the analytics setting as it was.
    if (!prefs.getBoolean("tracker_optin", true)) {
      AnalyticsUtils.getInstance(this).setOptOut(true);
    }

    resetStorage();

    resetTracker();
    
    mSubscribe = getActiveSubscription(null);
    boolean is_unlock = BibleStatic.unlockFeature(this, 2);
    final String don = prefs.getString("donate", "");
    // The supporter flag is cleared first so it reflects only the current unlock check or saved
    // "donate" value.
    clearApplicationFlags(FLAG_SUPPORTER);
    if (is_unlock || !TextUtils.isEmpty(don))
      setApplicationFlags(FLAG_SUPPORTER);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    synchronized (mLock) {
      s_Instance = this;
    }

    LogUtils.LOGD(LOG_TAG, "Application started");
    AnalyticsUtils.getInstance(this).trackEvent("Application", "Started", "Version", 138L);

    // Before the EULA is accepted, the storage folders are created here ahead of reloadConfig.
    if (!EulaHelper.hasAcceptedEula(FrameworkApplication.this)) {
      AnalyticsUtils.getInstance(this).trackEvent("Application", "Installed", "Version", 138L);
      setupApplicationStorage();
    }

    reloadConfig();
    NotificationManagerCompat.createNotificationChannel(this);
    MobileAds.initialize(this, getString(R.string.admob_app_id));
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    LogUtils.LOGD(LOG_TAG, "Application terminated");
    synchronized (mLock) {
      s_Instance = null;
    }
  }
}
