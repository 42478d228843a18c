/*
 * Runs the app's main screen: a navigation drawer, one content fragment slot that is swapped by
 * view id, a search box wired to the active fragment, and the in-app purchase flow. Taps, local
 * broadcasts and activity results all lead either to mHandler messages or to activateView.
 * activateView replaces the fragment tagged TAG_CONTAINER, and back stack changes bring
 * mActiveView and mActiveFragment back in line through syncActiveView. Purchases go through a
 * headless IAPClientFragment, and a HANDLER_IAP_STATUS message picks either the purchase or the
 * restore listener based on mRestorePurchase. Startup work is split across onCreate (daily
 * checks), onStart (EULA) and window focus (storage permission, then update, tutorial or pending
 * restore).
 */
package com.Evsalix.LiveBible;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.Evsalix.LiveBible.iap.IabResult;
import com.Evsalix.LiveBible.iap.Inventory;
import com.Evsalix.LiveBible.iap.Purchase;
import com.Evsalix.LiveBible.iap.SkuDetails;
import com.Evsalix.LiveBible.iap.SkuListAdapter;
import com.Evsalix.LiveBible.iap.SubscribeInfo;
import com.Evsalix.LiveBible.ui.FeedsListFragment;
import com.Evsalix.LiveBible.ui.HelpDialogFragment;
import com.Evsalix.LiveBible.ui.IActivityHandler;
import com.Evsalix.LiveBible.ui.ISearchFilter;
import com.Evsalix.LiveBible.ui.ISupportBackPressed;
import com.Evsalix.LiveBible.ui.MainViewFragment;
import com.Evsalix.LiveBible.ui.NotesListFragment;
import com.Evsalix.LiveBible.ui.ReaderViewFragment;
import com.Evsalix.LiveBible.ui.ReminderDialogFragment;
import com.Evsalix.LiveBible.ui.StudyPlanFragment;
import com.Evsalix.LiveBible.ui.TabsAdapter;
import com.Evsalix.LiveBible.ui.UINavigationUtils;
import com.Evsalix.LiveBible.util.AnalyticsUtils;
import com.Evsalix.LiveBible.util.AsyncTask;
import com.Evsalix.LiveBible.util.EulaHelper;
import com.Evsalix.LiveBible.util.IImageFetcherActivity;
import com.Evsalix.LiveBible.util.IOUtilities;
import com.Evsalix.LiveBible.util.ImageFetcher;
import com.Evsalix.LiveBible.util.LogUtils;
import com.Evsalix.LiveBible.util.ReflectionUtils;
import com.Evsalix.LiveBible.util.ToastUtils;
import com.Evsalix.LiveBible.util.UIUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class FrameworkActivity extends BaseActivity implements IActivityHandler, IImageFetcherActivity,
		NavigationView.OnNavigationItemSelectedListener
{
	/**
	 * These ints serve as view ids for activateView, as handler message codes and as activity
	 * request codes, and one value can play several roles. For example, BIBLE_LOOKUP (1) is both
	 * the reader view id and the BrowseActivity request code, and view id 3 (BIBLE_SEARCH's value)
	 * selects the notes list in activateView.
	 */
	private static final int BIBLE_CONFIG = 2;
	private static final int BIBLE_FEEDS = 6;
	private static final int BIBLE_LOOKUP = 1;
	private static final int BIBLE_MUSIC = 8;
	private static final int BIBLE_NOTES = 5;
	private static final int BIBLE_RECORDER = 9;
	private static final int BIBLE_SEARCH = 3;
	/**
	 * Key under which mActiveView is saved in onSaveInstanceState and read back in onCreate.
	 */
	private static final String CURRENT_PAGE = "current";
	private static final int EVENT_NEWUSER = 20;
	private static final int EVENT_UPGRADE = 22;
	/**
	 * Used both as a message what code and as an arg1 value inside a HANDLER_IAP_STATUS message.
	 */
	public static final int HANDLER_IAP_ERROR = 36868;
	public static final int HANDLER_IAP_STATUS = 36864;
	private static final String LOG_TAG = "FrameworkActivity";
	private static final String RESTORING = "_restoring";
	/**
	 * The single content fragment is added under this tag. syncActiveView looks it up by this tag,
	 * and it is also the back stack entry name.
	 */
	private static final String TAG_CONTAINER = "tag_container";
	/**
	 * Lets onCreate and setupInAppPurchase find the headless purchase fragment again after the
	 * activity is recreated, so a second instance is not added.
	 */
	private static final String TAG_IAPCLIENT = "tag_iapclient";
	private static final int THUMBNAIL_SIZE = 512;
	/**
	 * Compared with Build.VERSION.SDK_INT in onKeyDown to decide whether the back key must be
	 * routed by hand.
	 */
	static final int VERSION_ECLAIR = 5;

	/**
	 * In the home (0) and reader (BIBLE_LOOKUP) views, a tap on the search icon does not expand
	 * the inline box. It collapses it and posts BIBLE_SEARCH, so the full SearchActivity opens.
	 * Other views keep inline filtering through mOnQueryTextListener.
	 */
	View.OnClickListener mOnSearchClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch (mActiveView)
			{
				case 0:
				case BIBLE_LOOKUP:
					mSearchView.onActionViewCollapsed();
					mSearchView.clearFocus();
					mHandler.sendEmptyMessage(BIBLE_SEARCH);
					break;

				default:
					break;
			}
		}
	};
	/**
	 * Non-null only while an update is running. startUpdater checks it so the task is never
	 * started twice, and onPostExecute sets it back to null.
	 */
	private SystemUpdateTask mSystemUpdateTask;
	/**
	 * Kept in the instance state so a rotation does not show the help dialog a second time.
	 */
	boolean mSeenTutorial = false;
	boolean mVersionReminder;
	/**
	 * Registered in onCreate with a filter holding only the viewer action, so the update branch
	 * below is reached only if that filter changes.
	 */
	BroadcastReceiver mCommandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if (TextUtils.isEmpty(action))
			{
				return;
			}
			if (action.equals("com.evsalix.livebible.viewer"))
			{
				// Missing "view" extra (-1) is ignored. 0 pops back toward home, 100 opens the
				// drawer, 101 opens the purchase flow, and any other id goes to activateView with
				// the intent extras as fragment arguments.
				final int viewId = intent.getIntExtra("view", -1);
				if (viewId != -1)
				{
					final Bundle args = UIUtils.intentToFragmentArguments(intent);
					// Posted so the view switch runs as its own main-thread task after onReceive
					// returns, not in the middle of broadcast dispatch.
					mHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							if (viewId == 0)
							{
								showHomeScreen();
							}
							else if (viewId == 100)
							{
								showDrawer(true);
							}
							else if (viewId == 101)
							{
								showPurchases();
							}
							else
							{
								activateView(viewId, args);
							}
						}
					});
				}
			}
			else if (action.equals("com.evsalix.livebible.update"))
			{
				// Update broadcasts need no handling here.
			}
		}
	};
	/**
	 * Called when a purchase flow started by requestPurchase ends. A null result counts as
	 * failure. On success, the single purchase is stored, download stats are cleared and
	 * reloadSettings recomputes the ad setup for the new purchase state.
	 */
	IAPClientFragment.OnIabPurchaseFinishedListener mPurchaseListener =
			new IAPClientFragment.OnIabPurchaseFinishedListener()
			{
				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase item)
				{
					if ((result != null) && result.isSuccess())
					{
						if (item != null)
						{
							List<Purchase> purchases = new ArrayList<Purchase>();
							purchases.add(item);
							FrameworkApplication.getInstance().addPurchases(purchases);
						}
						UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_purchase,
								R.string.message_iap_purchase_success, null, R.string.label_ok_cmd, null, 0, null);
						BibleStatic.clearDownloadStats(FrameworkApplication.getInstance(), 25, 0);
						reloadSettings();
					}
					else
					{
						UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_error,
								R.string.message_error_iap_failed, null, R.string.label_ok_cmd, null, 0, null);
					}
				}
			};
	/**
	 * Called after consumePurchase. Only on success does it drop the subscription for that SKU and
	 * clear application flag 16. On failure nothing changes and the flag stays set.
	 */
	IAPClientFragment.OnConsumeFinishedListener mConsumeListener =
			new IAPClientFragment.OnConsumeFinishedListener()
			{

				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result)
				{
					if ((result != null) && result.isSuccess())
					{
						// The purchase is read only inside the success branch, just to build the
						// log line of SKU plus abbreviated purchase time.
						StringBuffer buff = new StringBuffer(purchase.getSku());
						buff.append(" purchased:")
								.append(DateUtils.formatDateTime(FrameworkActivity.this, purchase.getPurchaseTime(),
										DateUtils.FORMAT_ABBREV_ALL));
						LogUtils.LOGI(LOG_TAG, "Purchase Consumed:" + buff.toString());
						FrameworkApplication.getInstance().removeSubscription(purchase.getSku());
						FrameworkApplication.getInstance().clearApplicationFlags(16);
					}
				}
			};
	/**
	 * Inventory listener for the normal purchase path started by showPurchases. A successful query
	 * leads straight to the purchase picker dialog.
	 */
	IAPClientFragment.QueryInventoryFinishedListener mInventoryListener =
			new IAPClientFragment.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{
					if (result == null || !result.isSuccess())
					{
						UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_error,
								R.string.message_error_iap_failed, null, R.string.label_ok_cmd, null, 0, null);
					}
					else
					{
						showPurchaseDialog(inventory);
					}
				}
			};
	/**
	 * Restore listener. mRestorePurchase is reset first, so the next status message takes the
	 * normal purchase path. mLicenseCheck marks a silent check started from checkLastUsed: while
	 * it is set, neither errors nor results are shown, and every branch clears it again.
	 */
	IAPClientFragment.QueryInventoryFinishedListener mRestoreListener =
			new IAPClientFragment.QueryInventoryFinishedListener()
			{
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory)
				{
					int messageId;
					mRestorePurchase = false;
					if (result == null || !result.isSuccess())
					{
						if (!mLicenseCheck)
						{
							UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_error,
									R.string.message_error_iap_failed, null, 0, null, R.string.label_close_cmd,
									null);
						}
						mLicenseCheck = false;
					}
					else
					{
						// All owned purchases are handed to the application before any dialog, so
						// the purchase state is updated even in a silent check.
						List<Purchase> purchases = inventory.getAllPurchases();
						managePurchaseInventory(purchases);
						if (!mLicenseCheck)
						{
							messageId = R.string.message_iap_purchase_success;
							// An empty or null purchase list shows "no purchase found" rather than
							// success.
							if (purchases == null || purchases.size() <= 0)
							{
								messageId = R.string.message_iap_nopurchase_found;
								UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_purchase, messageId, null,
										0, null,
										R.string.label_close_cmd, null);
								mLicenseCheck = false;
							}
							else if (FrameworkApplication.getInstance()
									.getApplicationFlags(16))
							{
								for (final Purchase purchase : purchases)
								{
									if (purchase.getSku().equalsIgnoreCase("livebible.starter"))
									{
										mHandler.post(new Runnable()
										{
											@Override
											public void run()
											{
												consumePurchase(purchase);
											}
										});
										break;
									}
								}
							}
							else
							{
								UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_purchase, messageId,
										null, 0, null,
										R.string.label_close_cmd, null);
								mLicenseCheck = false;
							}
						}
						else
						{
							mLicenseCheck = false;
						}
					}
					// Flag 16 is cleared on every path, so a restore requested through that flag
					// runs at most once per time it is set.
					FrameworkApplication.getInstance().clearApplicationFlags(16);
				}
			};
	DrawerLayout mDrawer;
	NavigationView mLeftPane;
	ActionBarDrawerToggle mDrawerToggle;
	ImageFetcher mImageFetcher;
	/**
	 * Id of the view now on screen. activateView and syncActiveView update it, and it survives
	 * recreation through CURRENT_PAGE.
	 */
	int mActiveView;
	/**
	 * Picks which listener HANDLER_IAP_STATUS uses: true for mRestoreListener, false for
	 * mInventoryListener. It is saved under RESTORING so a restore in progress survives
	 * recreation.
	 */
	boolean mRestorePurchase;
	/**
	 * True while a restore should stay silent (set in checkLastUsed for an upgrade). Both listener
	 * branches reset it.
	 */
	boolean mLicenseCheck;
	TabsAdapter mTabsAdapter;
	ViewPager mViewPager;
	Fragment mActiveFragment;
	SearchView mSearchView;
	LocalBroadcastManager mLocalBroadcast;
	IAPClientFragment mIAPClientFragment;
	LinearLayout mLayoutAdView;
	/**
	 * Starts true. onStart sets it false when the EULA is not yet accepted, and the storage
	 * permission request does the same. While it is false, executeWindowFocusChanged runs
	 * SystemUpdateTask, whose onPostExecute sets it back to true.
	 */
	boolean mUpdateComplete = true;
	/**
	 * Covers back presses and pops that change the content fragment without going through
	 * activateView, so the action bar and mActiveView follow them.
	 */
	FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener()
	{
		@Override
		public void onBackStackChanged()
		{
			syncActionBarState();
		}
	};
	SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextChange(String newText)
		{
			Fragment currentFragment = mActiveFragment;
			if ((currentFragment != null) && (currentFragment instanceof ISearchFilter))
			{
				ISearchFilter searchView = (ISearchFilter) currentFragment;

				// We will search on new text if not empty

				String filterText = searchView.getFilterText();
				// Filters on every keystroke, since any non-empty text goes straight to the
				// fragment.
				if (!TextUtils.isEmpty(newText))
				{
					searchView.onSearchSubmit(newText);
				}

				// Else if a text filter has been cleared && not search view text, then clear filter.

				else if (TextUtils.isEmpty(newText))
				{
					// Empty text clears the fragment filter with null. filterText was read before
					// this call, so focus, and with it the keyboard, is dropped only if the
					// fragment had no filter even before this change.
					searchView.onSearchSubmit(null);
					if (TextUtils.isEmpty(filterText))
					{
						mSearchView.clearFocus();
					}
				}
			}
			return true;
		}

		/**
		 * Called when the user submits the query. This could be due to a key press
		 * on the keyboard or due to pressing a submit button. The listener can override
		 * the standard behavior by returning true to indicate that it has handled the
		 * submission.
		 *
		 * @param query The query text that is to be submitted
		 * @return true if the query has been handled by the listener
		 */
		@Override
		public boolean onQueryTextSubmit(String query)
		{
			// Returning false leaves submission to the SearchView default. With searchable info
			// set in setupSearchView, that launches an ACTION_SEARCH intent, which onNewIntent
			// passes to the fragment.
			return false;
		}
	};
	/**
	 * Central dispatcher on the main thread. Fragments reach it through getHandler, and the ad
	 * view gets it in onCreate. msg.what picks the action; the codes are the view constants, 512
	 * to open a passage, the two IAP codes, EVENT_NEWUSER and 1001.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			boolean licConfigured;
			Intent intent;
			switch (msg.what)
			{
				case BIBLE_MUSIC:
					intent = new Intent(FrameworkActivity.this, SermonPlayerActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;

				case BIBLE_RECORDER:
					// When the feature is locked this case does nothing, unlike
					// startMediaRecorder, which shows a supporter-only dialog.
					if (BibleStatic.unlockFeature(FrameworkActivity.this, 1))
					{
						intent = new Intent(FrameworkActivity.this, AudioRecorderActivity.class);
						startActivity(intent);
					}
					break;

				// Open the reader at a passage reference
				case 512:
				{
					// The data bundle carries book, chapter and verse range. Absent verse keys
					// read as -1 (no verse). These messages are built by
					// NoteProperty.notifyPassageReference from a returned reference in
					// onActivityResult.
					Bundle bundle = msg.getData();
					if (bundle != null)
					{
						int bk = bundle.getInt("book");
						int ch = bundle.getInt("chapter");
						int bv = bundle.getInt("bverse", -1);
						int ev = bundle.getInt("everse", -1);
						openReaderView(bk, ch, bv, ev);
					}
					break;
				}

				case BIBLE_SEARCH:
					intent = new Intent(FrameworkActivity.this, SearchActivity.class);
					// SearchActivity returns through onActivityResult under request code
					// BIBLE_SEARCH, and the "return" reference there leads to a 512 message.
					startActivityForResult(intent, BIBLE_SEARCH);
					break;

				case BIBLE_LOOKUP:
					intent = new Intent(FrameworkActivity.this, BrowseActivity.class);
					startActivityForResult(intent, BIBLE_LOOKUP);
					break;

				case HANDLER_IAP_STATUS:
				{
					// An inventory query starts only when arg1 equals 36865 and a purchase
					// fragment exists. Any other arg1 falls through to the dialog checks below.
					licConfigured = (msg.arg1 == 36865);
					if (licConfigured)
					{
						if (mIAPClientFragment != null)
						{
							try
							{
								// The SKU list comes from the array_inapp_details resource. The
								// true argument asks for details too, which showPurchaseDialog
								// needs for prices and titles.
								List<String> skus =
										Arrays.asList(getResources().getStringArray(R.array.array_inapp_details));
								if (mRestorePurchase)
								{
									mIAPClientFragment
											.queryInventoryAsync(true, skus, null, mRestoreListener);
								}
								else
								{
									mIAPClientFragment
											.queryInventoryAsync(true, skus, null, mInventoryListener);
								}
							}
							catch (Exception ex)
							{
								LogUtils.LOGE(LOG_TAG, "***HANDLER_IAP_STATUS():" + ex.getMessage());
								// Rewrites arg1 so the error dialog further down in this same case
								// handles the failure.
								msg.arg1 = HANDLER_IAP_ERROR;
							}
						}

					}
					// During a restore, arg1 is set to 0, so neither the unavailable dialog nor
					// the error dialog below is shown on this pass.
					if (mRestorePurchase)
					{
						ToastUtils.showDebugToast(FrameworkActivity.this, "Restoring Purchases...", false);
						// Without a connected store no restore listener runs: the restore ends here.
						if (msg.arg1 != 36865)
						{
							mRestorePurchase = false;
							mLicenseCheck = false;
						}
						msg.arg1 = 0;
					}
					// Shows the unavailable message and clears flag 16, so a pending restore
					// request is not retried on every focus gain.
					if (msg.arg1 == 36867)
					{
						UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_error,
								R.string.message_error_iap_unavailable,
								null, 0, null, R.string.label_close_cmd, null);
						FrameworkApplication.getInstance().clearApplicationFlags(16);
					}
					if (msg.arg1 == HANDLER_IAP_ERROR)
					{
						UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_error,
								R.string.message_error_iap_failed,
								null, 0, null, R.string.label_close_cmd, null);
						FrameworkApplication.getInstance().clearApplicationFlags(16);
					}
					break;
				}

				// Posted by consumePurchase and requestPurchase when the purchase fragment throws.
				// It shows the generic failure dialog and clears flag 16.
				case HANDLER_IAP_ERROR:
					UIUtils.showViewDialog(FrameworkActivity.this, R.string.view_error,
							R.string.message_error_iap_failed,
							null, 0, null, R.string.label_close_cmd, null);
					FrameworkApplication.getInstance().clearApplicationFlags(16);
					break;

				case EVENT_NEWUSER:
					EulaHelper.showEula(FrameworkActivity.this);
					break;

				// Show an interstitial ad
				case 1001:
				{
					// Message 1001 shows an interstitial, passing mShowAds so the ad code can
					// decline when ads are off.
					showSingleInterstitial(mShowAds);
					break;
				}
			}
		}
	};

	/**
	 * Closes the drawer, then rebuilds the content only when nothing is shown yet or a different
	 * view is asked for. Asking for the reader again while it is active just broadcasts update
	 * reason 3 with the args, so the open reader can move to the new passage. Views other than
	 * home set application flag 8 and home clears it; onBackPressed and syncActionBarState show an
	 * interstitial only while flag 8 is set.
	 */
	private void activateView(int view, Bundle args)
	{
		showDrawer(false);
		if ((mActiveFragment == null) || (view != mActiveView))
		{
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			switch (view)
			{
				case 3:
					mActiveFragment = new NotesListFragment();
					FrameworkApplication.getInstance().setApplicationFlags(8);
					break;

				case 0:
					mActiveFragment = new MainViewFragment();
					FrameworkApplication.getInstance().clearApplicationFlags(8);
					break;

				case BIBLE_LOOKUP:
					mActiveFragment = new ReaderViewFragment();
					FrameworkApplication.getInstance().setApplicationFlags(8);
					break;

				case BIBLE_MUSIC:
					mActiveFragment = new StudyPlanFragment();
					FrameworkApplication.getInstance().setApplicationFlags(8);
					break;

				case 5:
					mActiveFragment = new FeedsListFragment();
					FrameworkApplication.getInstance().setApplicationFlags(8);
					break;

				default:
					// The other views (library, feed, history, storage, video) live in the container.
					UINavigationUtils.startActivityView(this, view, 0, args);
					return;
			}
			// mActiveView is set before invalidateActionBar and before the search menu rebuild,
			// because both read it.
			mActiveView = view;
			if (mActiveFragment != null)
			{
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
						R.anim.slide_in_right, R.anim.slide_out_left);

				if (args != null)
				{
					mActiveFragment.setArguments(args);
				}
				// Home (view 0) is never put on the back stack, so it stays the root. Each other
				// view adds an entry, and back or the up button pops to the view below.
				transaction.replace(R.id.content_frame, mActiveFragment, TAG_CONTAINER);
				if (view != 0)
				{
					transaction.addToBackStack(TAG_CONTAINER);
				}
				// Runs before the commit. It reads the new mActiveFragment field, not the fragment
				// manager, so it already sees the new view.
				invalidateActionBar();
			}
			transaction.commit();
		}
		else
		{
			if (view == BIBLE_LOOKUP)
			{
				notifyUpdate(3, args);
			}
		}
		// Ads are hidden in the reader view and follow mShowAds in every other view.
		boolean havePublisherView = (mPublisherAdView != null);
		boolean showAdView = (mShowAds && (view != BIBLE_LOOKUP));
		setupAdView(showAdView, havePublisherView);
	}

	/**
	 * Runs at most once per mVersionReminder setting. It shows the "vremind" reminder only when
	 * the reminder helper allows it and the package named in the code is installed and enabled. A
	 * package that is not found silently skips the reminder.
	 */
	private void checkPreviousInstall()
	{
		if (mVersionReminder)
		{
			mVersionReminder = false;
			if (ReminderDialogFragment.reminderThis(this, "vremind"))
			{
				PackageManager pm = getPackageManager();
				try
				{
					ApplicationInfo ai = pm.getApplicationInfo("com.Evsalix.LiveBible", 0);
					if ((ai != null) && ai.enabled)
					{
						String message = getString(R.string.message_livebible_detected);
						ReminderDialogFragment
								.showReminder(this, null, message, "vremind", null);
					}
				}
				catch (PackageManager.NameNotFoundException nfe)
				{
				}
			}
		}
	}

	/**
	 * With no purchase fragment this does nothing and no callback arrives. A thrown exception
	 * becomes a HANDLER_IAP_ERROR message.
	 */
	private void consumePurchase(Purchase purchase)
	{
		try
		{
			if (mIAPClientFragment != null)
			{
				mIAPClientFragment.consumeAsync(purchase, mConsumeListener);
			}
		}
		catch (Exception ex)
		{
			mHandler.sendEmptyMessage(HANDLER_IAP_ERROR);
		}
	}

	/**
	 * With remove false, as onDestroy uses it, only the reference is dropped and the fragment
	 * stays with the FragmentManager for recreation. With true, it is also removed in a new
	 * transaction.
	 */
	private void disconnectInAppClientFragment(boolean remove)
	{
		if (mIAPClientFragment != null)
		{
			if (remove)
			{
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.remove(mIAPClientFragment).commit();
			}
			mIAPClientFragment = null;
		}
	}

	/**
	 * EasyPermissions calls this annotated method after request 1004 is granted; its body is
	 * empty.
	 */
	@AfterPermissionGranted(1004)
	private void ensureAppLocationAccessibleOnFocusChanged()
	{
	}

	/**
	 * Runs on every focus gain. Storage permissions are checked only when storage_dir is "sdRoot".
	 * If they are missing, they are requested and mUpdateComplete is set false; the annotation
	 * makes EasyPermissions run this method again once 1002 is granted, and the updater then
	 * starts. Every other path goes straight to executeWindowFocusChanged.
	 */
	@AfterPermissionGranted(1002)
	private void ensureAppSDStorageAccessibleOnFocusChanged()
	{
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		String storageDir = preferences.getString("storage_dir", "");
		if ("sdRoot".equalsIgnoreCase(storageDir))
		{
			String[] permissions = new String[]
					{
							Manifest.permission.READ_EXTERNAL_STORAGE,
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					};

			if (!EasyPermissions.hasPermissions(this, permissions))
			{
				EasyPermissions.requestPermissions(this, getString(R.string.rationale_sdcard_access),
						1002, permissions);
				mUpdateComplete = false;
			}
			else
			{
				executeWindowFocusChanged();
			}
		}
		else
		{
			executeWindowFocusChanged();
		}
	}

	/**
	 * At most one of these happens per focus gain, in priority order: pending update, first-time
	 * tutorial, storage error (flag 2), pending restore (flag 16). For example, right after the
	 * EULA the updater runs first. When its progress dialog closes, the window gets focus back and
	 * the tutorial check runs, and a later focus gain reaches the flag checks.
	 */
	private void executeWindowFocusChanged()
	{
		boolean started = false;
		if (!mUpdateComplete)
		{
			startUpdater();
			started = true;
		}
		else if ((mUpdateComplete) && (!mSeenTutorial))
		{
			// The stored tutorial state is read only while the in-memory flag is false. Setting it
			// true before showing the dialog means the help appears at most once per activity
			// instance.
			mSeenTutorial = HelpDialogFragment.hasSeenTutorial(this);
			if (!(mSeenTutorial))
			{
				mSeenTutorial = true;
				HelpDialogFragment.showHelpDialog(this);
				started = true;
			}
		}
		if (!started)
		{
			if (FrameworkApplication.getInstance().getApplicationFlags(2))
			{
				FrameworkApplication.getInstance()
						.clearApplicationFlags(2);
				UIUtils.showViewDialog(this, 0, R.string.title_progress_storage_error,
						null, R.string.label_ok_cmd, null, 0, null);
			}
			else if (FrameworkApplication.getInstance().getApplicationFlags(16))
			{
				// A restore triggered by flag 16 is not silent, so the restore listener shows its
				// result dialogs.
				mLicenseCheck = false;
				restorePurchases();
			}
		}
	}

	/**
	 * The drawer indicator shows only on MainViewFragment. On other views the home button acts as
	 * up, and showHomeScreen pops the back stack. It also redoes the ad setup and clears
	 * keep-screen-on each time the view changes.
	 */
	private void invalidateActionBar()
	{
		supportInvalidateOptionsMenu();
		boolean viewerActionBar = mActiveFragment instanceof MainViewFragment;
		mDrawerToggle.setDrawerIndicatorEnabled(viewerActionBar);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null)
		{
			actionbar.setLogo(viewerActionBar ? R.drawable.app_logo_caption : R.drawable.ic_logo);
		}
		boolean showAdView = (mShowAds && (mActiveView != BIBLE_LOOKUP));
		boolean havePublisherView = (mPublisherAdView != null);
		setupAdView(showAdView, havePublisherView);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private boolean isAlwaysExpanded()
	{
		// While this returns false, setupSearchView picks between the iconized and inline-expanded
		// modes.
		return false;
	}

	private boolean isAlwaysIconized()
	{
		// Home and reader stay iconized so a tap goes through mOnSearchClickListener to
		// SearchActivity. Other views with search, such as notes (3), expand inline for filtering.
		return (mActiveView == 0) || (mActiveView == BIBLE_LOOKUP);
	}

	private boolean isDrawerOpen()
	{
		return mDrawer.isDrawerOpen(mLeftPane);
	}

	private boolean isSearchEnabled()
	{
		// onCreateOptionsMenu removes the search item for any view not listed here.
		switch (mActiveView)
		{
			case 0:
			case BIBLE_LOOKUP:
			case 3:
				return true;

			default:
				return false;
		}
	}

	private LookupProperty loadPreferences()
	{
		// Each stored value falls back to a default: language and version from BookUtils, and
		// book, chapter and mode to 0. The result wraps the application context rather than the
		// activity.
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		int defaultLanguageId = BookUtils.getDefaultLanguage();
		int defaultVersionId = BookUtils.getDefaultVersion(this, defaultLanguageId);
		int language = preferences.getInt("language", defaultLanguageId);
		int version = preferences.getInt("version", defaultVersionId);
		int book = preferences.getInt("book", 0);
		int chapter = preferences.getInt("chapter", 0);
		int mode = preferences.getInt("mode", 0);
		return new LookupProperty(getApplicationContext(), language, version, book, chapter, mode);
	}

	private void managePurchaseInventory(List<Purchase> purchases)
	{
		// A null list is ignored, so nothing is stored for a failed or empty inventory.
		if (purchases != null)
		{
			FrameworkApplication.getInstance().addPurchases(purchases);
		}
	}

	/**
	 * Sends the "update" action with the reason, plus any args merged in as extras.
	 * mCommandReceiver does not listen for this action, so only other local receivers get it.
	 * After onDestroy nulls mLocalBroadcast, calls do nothing.
	 */
	private void notifyUpdate(int viewId, Bundle args)
	{
		if (mLocalBroadcast != null)
		{
			Intent broadcast = new Intent("com.evsalix.livebible.update");
			broadcast.putExtra("reason", viewId);
			if (args != null)
			{
				broadcast.putExtras(args);
			}
			mLocalBroadcast.sendBroadcast(broadcast);
		}
	}

	/**
	 * Stores book and chapter with mode 0 and reader true, so loadPreferences and the reader start
	 * at this passage. -1 marks a verse as absent, and everse is added only with bverse. For
	 * example, (2, 3, 16, -1) gives a bundle with bverse 16 and no everse.
	 */
	private void openReaderView(int bookId, int chapterId, int bv, int ev)
	{
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("book", bookId);
		editor.putInt("chapter", chapterId);
		editor.putInt("mode", 0);
		editor.putBoolean("reader", true);
		editor.commit();
		Bundle bundle = new Bundle();
		bundle.putBoolean("viewer", false);
		bundle.putInt("book", bookId);
		bundle.putInt("chapter", chapterId);
		bundle.putInt("mode", 0);
		if (bv != -1)
		{
			bundle.putInt("bverse", bv);
			if (ev != -1)
			{
				bundle.putInt("everse", ev);
			}
		}
		activateView(BIBLE_LOOKUP, bundle);
	}

	/**
	 * Each purchase carries a fresh random UUID payload. Request code 264 sends the result back
	 * through onActivityResult to the purchase fragment's handleActivityResult.
	 */
	private void requestPurchase(SkuDetails details)
	{
		if (mIAPClientFragment != null)
		{
			try
			{
				String item = details.getSku();
				String license = details.getItemType();
				String payload = UUID.randomUUID().toString();
				mIAPClientFragment.launchPurchaseFlow(FrameworkActivity.this, item, license,
						264, mPurchaseListener, payload);
			}
			catch (Exception ex)
			{
				mHandler.sendEmptyMessage(HANDLER_IAP_ERROR);
			}
		}
	}

	/**
	 * mRestorePurchase is set before connecting, so the status message that follows routes to
	 * mRestoreListener. If setup throws, it is reset so later status messages use the normal
	 * purchase path.
	 */
	private void restorePurchases()
	{
		try
		{
			mRestorePurchase = true;
			if (mIAPClientFragment == null)
			{
				setupInAppPurchase();
			}
			else
			{
				mIAPClientFragment.ensureConnection();
			}
		}
		catch (Exception ex)
		{
			mRestorePurchase = false;
			LogUtils.LOGE(LOG_TAG, "INAPP Service error:" + ex.getMessage());
		}
	}

	/**
	 * Reuses the tagged fragment if one survived recreation, and otherwise adds a new headless
	 * one. Inventory queries begin only when a HANDLER_IAP_STATUS message reaches mHandler.
	 */
	private void setupInAppPurchase()
	{
		FragmentManager fm = getSupportFragmentManager();
		if (mIAPClientFragment == null)
		{
			mIAPClientFragment = (IAPClientFragment) fm.findFragmentByTag(TAG_IAPCLIENT);
		}
		if (mIAPClientFragment == null)
		{
			mIAPClientFragment = new IAPClientFragment();
			FragmentTransaction tCount = fm.beginTransaction();
			tCount.add(mIAPClientFragment, TAG_IAPCLIENT).commit();
		}
	}

	/**
	 * Uses reflection to force the static ViewConfiguration field to false, so the action bar
	 * shows the overflow button even on devices with a hardware menu key. If the field is missing
	 * or not accessible, a warning is logged and nothing else changes.
	 */
	private void setupOverflowMenu()
	{
		try
		{
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex)
		{
			LogUtils.LOGW(LOG_TAG, "Setup Overflow menu failed:" + ex.getMessage());
		}
	}

	/**
	 * Both listeners are one-shot: cancel clears the fragment filter and removes both listeners,
	 * and dismiss removes both as well. This way a later search does not fire stale callbacks. The
	 * inline box is then filled with the fragment's current filter.
	 */
	private void setupSearchManager()
	{
		final SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null)
		{
			searchManager.setOnCancelListener(new SearchManager.OnCancelListener()
			{
				@Override
				public void onCancel()
				{
					Fragment currentFragment = mActiveFragment;
					if ((currentFragment != null) && (currentFragment instanceof ISearchFilter))
					{
						ISearchFilter searchView = (ISearchFilter) currentFragment;
						searchView.onSearchSubmit(null);
					}
					searchManager.setOnCancelListener(null);
					searchManager.setOnDismissListener(null);
				}
			});
			searchManager.setOnDismissListener(new SearchManager.OnDismissListener()
			{
				@Override
				public void onDismiss()
				{
					searchManager.setOnCancelListener(null);
					searchManager.setOnDismissListener(null);
				}
			});
		}
		if (mSearchView != null)
		{
			Fragment currentFragment = mActiveFragment;
			if ((currentFragment != null) && (currentFragment instanceof ISearchFilter))
			{
				ISearchFilter searchView = (ISearchFilter) currentFragment;
				mSearchView.setIconified(false);
				mSearchView.setQuery(searchView.getFilterText(), false);
			}
		}
	}

	private void setupSearchView(SupportMenuItem searchItem)
	{
		// The action view is expected to be the support SearchView; setupSearchView adds no
		// listeners when getActionView returns null.
		mSearchView = (SearchView) searchItem.getActionView();
		if (mSearchView != null)
		{
			if (isAlwaysExpanded())
			{
				mSearchView.setIconifiedByDefault(false);
			}
			else if (isAlwaysIconized())
			{
				mSearchView.setIconifiedByDefault(true);
				mSearchView.setIconified(true);
			}
			else
			{
				mSearchView.setIconified(false);
				// In the inline mode the item collapses into its action view and shows only if
				// there is room.
				searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			}

			if (UIUtils.hasFroyo())
			{
				// Searchable is only available on Activity; thus we use reflection to invoke the
				// information flow from the Activity.
				SearchManager searchmgr = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
				if (searchmgr != null)
				{
					// Uses reflection calls that fail softly: if either method is missing, the
					// SearchView just has no searchable info and falls back to its plain
					// behaviour.
					Object searchinfo = ReflectionUtils.tryInvoke(searchmgr, "getSearchableInfo",
							getComponentName());
					if (searchinfo != null)
					{
						ReflectionUtils.tryInvoke(mSearchView, "setSearchableInfo", searchinfo);
					}
				}
			}
			// With the submit button off, the keyboard action alone submits, and
			// mOnQueryTextListener already filters as the user types.
			mSearchView.setSubmitButtonEnabled(false);
			mSearchView.setOnSearchClickListener(mOnSearchClickListener);
			mSearchView.setOnQueryTextListener(mOnQueryTextListener);
		}
	}

	private void shareThisApp()
	{
		try
		{
			// Opens a chooser with a plain-text subject and message. Any failure, such as no app
			// to share with, is logged and ignored.
			ShareCompat.IntentBuilder.from(this)
					.setType("text/plain")
					.setSubject(getString(R.string.view_app_sharing))
					.setText(getString(R.string.message_share_this))
					.startChooser();
		}
		catch (Exception ex)
		{
			LogUtils.LOGE(LOG_TAG, "Failed to send feedback:" + ex.getMessage());
		}
	}

	private boolean shouldRestartRSSService()
	{
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		String pvotd = preferences.getString("pvotd", "BibleGateway");
		// The feed service is restarted only when the "pvotd" source is "Favorites". The default
		// source value does not trigger a restart.
		if ((pvotd != null) && pvotd.equalsIgnoreCase("Favorites"))
			return true;
		return false;
	}

	private void showDrawer(boolean show)
	{
		// Does nothing when the drawer is already in the requested state.
		if (mDrawer.isDrawerOpen(mLeftPane))
		{
			if (!show)
			{
				mDrawer.closeDrawer(mLeftPane);
			}
		}
		else if (show)
		{
			mDrawer.openDrawer(mLeftPane);
		}
	}

	private void showHomeScreen()
	{
		// Pops one back stack entry only when the drawer indicator is off, which means a view
		// other than home is showing. On home this does nothing, and the drawer toggle has already
		// handled the tap.
		if (!mDrawerToggle.isDrawerIndicatorEnabled())
		{
			FragmentManager manager = getSupportFragmentManager();
			manager.popBackStack();
		}
	}

	/**
	 * Builds the purchase picker. The first row is a restore entry made from a JSON string
	 * resource, followed by every listed SKU that has details and is not yet owned. All owned
	 * purchases are stored; test SKUs are consumed and the "donate" preference removed. Tapping a
	 * row uses its index in skus, and the row whose SKU is "livebible.restore" restarts the
	 * restore instead of buying.
	 */
	private void showPurchaseDialog(Inventory inventory)
	{
		final List<SkuDetails> skus = new ArrayList<SkuDetails>();
		final Map<String, Purchase> sprefer = new HashMap<String, Purchase>();
		List<String> skusFound = new ArrayList<String>();
		try
		{
			// We'll add this to appropriately manage the user inventory.

			SkuDetails skuDevItem = new SkuDetails(getString(R.string.inapp_purchase_restore));
			skus.add(skuDevItem);
		}
		catch (JSONException jex)
		{
			LogUtils.LOGE(LOG_TAG, "Failed to add developer items:" + jex.getMessage());
		}
		String[] names = getResources().getStringArray(R.array.array_inapp_details);
		for (String sku : names)
		{
			skusFound.add(sku);
		}
		for (String sku : skusFound)
		{
			if (inventory != null)
			{
				Purchase purchase = inventory.getPurchase(sku);
				if (purchase != null)
				{
					sprefer.put(sku, purchase);
				}
				if (purchase == null)
				{
					SkuDetails skuDetails = inventory.getSkuDetails(sku);
					if (skuDetails != null)
					{
						skus.add(skuDetails);
					}
				}
			}
		}
		List<Purchase> purchases = inventory.getAllPurchases();
		managePurchaseInventory(purchases);
		for (Purchase purchase : purchases)
		{
			SubscribeInfo subinfo = SubscribeInfo.fromPurchase(purchase);
			if (!sprefer.containsKey(purchase.getSku()))
			{
				sprefer.put(purchase.getSku(), purchase);
			}
			if (subinfo.isTestSku())
			{
				consumePurchase(purchase);
				SharedPreferences preferences = getSharedPreferences("LookupPrefs",
						Context.MODE_PRIVATE);
				preferences.edit().remove("donate").commit();
				FrameworkApplication.getInstance().clearSubscription(false);
			}
		}
		SkuListAdapter adapt = new SkuListAdapter(skus, R.layout.purchase_layout);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(0);
		builder.setTitle(R.string.view_purchase);
		builder.setNegativeButton(R.string.label_cancel_cmd, null)
				.setSingleChoiceItems(adapt, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						SkuDetails details = skus.get(which);
						if ("livebible.restore".
								equalsIgnoreCase(details.getSku()))
						{
							restorePurchases();
						}
						else
						{
							requestPurchase(details);
						}
					}
				});
		builder.show();
	}

	/**
	 * Closes the drawer, then shows a toast of days left when an active subscription has any. It
	 * then connects the purchase fragment; mRestorePurchase is left unchanged, so on a normal pass
	 * the status message leads to the picker dialog. Below Gingerbread, only the unavailable
	 * dialog is shown.
	 */
	private void showPurchases()
	{
		showDrawer(false);
		if (UIUtils.hasGingerbread())
		{
			SubscribeInfo info = FrameworkApplication.getInstance().getActivePurchase();
			int numRemaining = 0;
			if ((info != null) && info.isSubscription())
			{
				numRemaining = info.daysRemaining();
			}
			if (numRemaining > 0)
			{
				ToastUtils.showFormattedImageToast(this, R.string.message_subscription_active, null, true,
						numRemaining);
			}
			try
			{
				if (mIAPClientFragment == null)
				{
					setupInAppPurchase();
				}
				else
				{
					mIAPClientFragment.ensureConnection();
				}
			}
			catch (Exception ex)
			{
				LogUtils.LOGE(LOG_TAG, "Error accessing service" + ex.getMessage());
			}
		}
		else
		{
			UIUtils.showViewDialog(this, R.string.view_error,
					R.string.message_error_iap_unavailable,
					null, 0, null, R.string.label_close_cmd, null);
		}
	}

	private void startMediaPlayer()
	{
		try
		{
			Intent intent = new Intent(this, SermonPlayerActivity.class);
			startActivity(intent);
		}
		catch (Exception ex)
		{
			LogUtils.LOGE(LOG_TAG, "Could not start activity:" + ex.getMessage());
		}
	}

	/**
	 * Unlike the BIBLE_RECORDER handler case, a locked feature here shows the supporter-only
	 * dialog.
	 */
	private void startMediaRecorder()
	{
		try
		{
			if (BibleStatic.unlockFeature(this, 1))
			{
				Intent intent = new Intent(this, AudioRecorderActivity.class);
				startActivity(intent);
			}
			else
			{
				UIUtils.showViewDialog(this, R.string.view_error,
						R.string.message_feature_supporteronly,
						null, 0, null, R.string.label_close_cmd, null);
			}
		}
		catch (Exception ex)
		{
			LogUtils.LOGE(LOG_TAG, "Could not start activity:" + ex.getMessage());
		}
	}

	/**
	 * Starts only when an update is pending and no task is running, so repeated focus gains during
	 * the update do nothing.
	 */
	private void startUpdater()
	{
		if ((!mUpdateComplete) && (mSystemUpdateTask == null))
		{
			mSystemUpdateTask = new SystemUpdateTask();
			mSystemUpdateTask.execute();
		}
	}

	/**
	 * Refreshes the action bar only when the tagged fragment really changed. The interstitial
	 * check is posted so it runs after the back stack change finishes.
	 */
	private void syncActionBarState()
	{
		boolean viewChanged = syncActiveView();
		if (viewChanged)
		{
			invalidateActionBar();
		}
		if (FrameworkApplication.getInstance().getApplicationFlags(8))
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					showSingleInterstitial(mShowAds);
				}
			});
		}
	}

	/**
	 * Depending on the current active item we sync its value.
	 *
	 * @return Boolean true=synced
	 */

	private boolean syncActiveView()
	{
		// Maps the tagged fragment back to its view id, the reverse of activateView. An unknown
		// fragment class changes mActiveFragment but keeps the previous mActiveView.
		boolean result = false;
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(TAG_CONTAINER);
		if (fragment != null)
		{
			if (fragment != mActiveFragment)
			{
				result = true;
				mActiveFragment = fragment;
				if (fragment instanceof MainViewFragment)
				{
					mActiveView = 0;
				}
				else if (fragment instanceof ReaderViewFragment)
				{
					mActiveView = BIBLE_LOOKUP;
				}
				else if (fragment instanceof NotesListFragment)
				{
					mActiveView = 3;
				}
				else if (fragment instanceof FeedsListFragment)
				{
					mActiveView = 5;
				}
				else if (fragment instanceof StudyPlanFragment)
				{
					mActiveView = BIBLE_MUSIC;
				}
			}
		}
		return result;
	}

	/**
	 * We compare the last used date to the currently saved one, and if it is
	 * today then nothing needs to be done. After a reboot the feed service is
	 * sent a command if reminders are configured.
	 */

	void checkLastUsed()
	{
		// A stored licver below 138, or none at all (read as 0), counts as an upgrade.
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		long lastUsed = preferences.getLong("lastused", 0);
		int prvLicVer = preferences.getInt("licver", 0);
		boolean upgraded = (prvLicVer < 138);
		// The calendar is cut to today's midnight, so lastused changes at most once a day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		updateAdsConfig();
		if (upgraded || (calendar.getTimeInMillis() != lastUsed))
		{
			long daysUnused = 0;
			if (lastUsed > 0)
			{
				// Whole days since the last stored midnight. For example, a lastused three
				// midnights ago gives 259200000 / 86400000 = 3. A first run (lastused 0) reports
				// 0.
				daysUnused = (calendar.getTimeInMillis() - lastUsed) /
						86400000L;
			}
			AnalyticsUtils.getInstance(this).trackEvent("Activity", "Started",
					"Main", (int) daysUnused);
			// The first start of a day allows an interstitial when ads are shown, but an upgrade
			// turns it off again just below.
			mAllowInterstitial = mShowAds;
			preferences.edit().putLong("lastused",
					calendar.getTimeInMillis()).commit();
			if (upgraded)
			{
				// An upgrade runs a silent restore: mLicenseCheck hides its dialogs, and the
				// download stats are cleared.
				mAllowInterstitial = false;
				mLicenseCheck = true;
				restorePurchases();
				BibleStatic.clearDownloadStats(FrameworkApplication.getInstance(), 25, 0);
			}
		}
		long sysBoot = preferences.getLong("sysboot", 0);
		long boot = UIUtils.getSystemBootTime(this);
		// A boot time that moved by more than 1000 ms from the stored one is taken as a reboot
		// since the last check. The new time is then stored, and command 6 is sent to the feed
		// service unless reminders are "0".
		if (upgraded || (boot - sysBoot) > 1000)
		{
			String reminder = preferences.getString("reminder", "0");
			preferences.edit().putLong("sysboot", boot).commit();
			if (!TextUtils.equals(reminder, "0"))
			{
				ServiceUtils.sendServiceCommand(this, "com.evsalix.rssfeedservice.action.COMMAND", 6, 0);
			}
		}
	}

	@Override
	public Handler getHandler()
	{
		return mHandler;
	}

	@Override
	public ImageFetcher getImageFetcher()
	{
		return mImageFetcher;
	}

	/**
	 * A stored licver below 120, or none at all, counts as a fresh install; onStart then resets
	 * the defaults and shows the EULA.
	 */
	boolean isFirstRun()
	{
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		boolean freshInstall = (preferences.getInt("licver", 0) < 120);
		return freshInstall;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only OK results are routed, and every purchase result (264), which ends the purchase
		// flow whatever it is. Any other result just reloads the preferences.
		if (resultCode == RESULT_OK || requestCode == 264)
		{
			ToastUtils.showDebugToast(this, new StringBuffer("Code Received:").append(requestCode).toString(), false);
			switch (requestCode)
			{
				case BIBLE_LOOKUP:
				case 257:
				{
					LookupProperty lookupProperty = loadPreferences();
					IOUtilities.fileExists(lookupProperty.getDbFilename());
					// If the reader is already showing, the result goes to its fragment. Otherwise
					// the intent extras become arguments for switching to the reader.
					if (mActiveView == BIBLE_LOOKUP)
					{
						mActiveFragment.onActivityResult(requestCode, resultCode, intent);
					}
					else
					{
						Bundle args = UIUtils.intentToFragmentArguments(intent);
						args.putBoolean("viewer", false);
						UINavigationUtils.switchToView(this, BIBLE_LOOKUP, 0, args);
					}
					break;
				}

				case BIBLE_CONFIG:
					// Settings changed, so the preferences are reloaded and other local receivers
					// are told with update reason 2.
					loadPreferences();
					notifyUpdate(2, null);
					break;

				case BIBLE_SEARCH:
				case BIBLE_NOTES:
				case 258:
				{
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						// The returned passage reference string is turned by NoteProperty into a
						// 512 message on mHandler, which then opens the reader.
						String reference = extras.getString("return");
						if (!TextUtils.isEmpty(reference))
						{
							NoteProperty.notifyPassageReference(this, 512, mHandler, reference);
						}
					}
					break;
				}

				// In-app purchase request
				case 264:
					// The purchase result is handed back only if the purchase fragment still
					// exists.
					if (mIAPClientFragment != null)
						mIAPClientFragment.handleActivityResult(requestCode, resultCode, intent);
					break;

				default:
					break;
			}
		}
		else
		{
			loadPreferences();
		}
		// The base class is called last, so the handling above always comes first.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Back is handled in this order: close the drawer; let an ISupportBackPressed fragment consume
	 * it; show an interstitial when flag 8 is set and one is shown; otherwise use the default
	 * back, which pops the back stack.
	 */
	@Override
	public void onBackPressed()
	{
		if (isDrawerOpen())
		{
			showDrawer(false);
		}
		else
		{
			Fragment currentFragment = mActiveFragment;
			boolean result = false;
			if ((currentFragment != null) && (currentFragment instanceof ISupportBackPressed))
			{
				ISupportBackPressed hasHandler = (ISupportBackPressed) currentFragment;
				result = hasHandler.onBackPressed();
			}
			if (!result)
			{
				result = FrameworkApplication.getInstance().getApplicationFlags(8)
						&& showSingleInterstitial(mShowAds);
			}
			if (!result)
			{
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Keeps the drawer toggle icon in step with the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

		setContentView(R.layout.framework_activity);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setLogo(R.drawable.app_logo_caption);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// set a custom shadow that overlays the main content when the drawer
		// opens

		mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// get the left navigation pane
		mLeftPane = (NavigationView) findViewById(R.id.left_drawer);
		mLayoutAdView = (LinearLayout) findViewById(R.id.content_ads);
		// The ad view gets mHandler, which is created at construction, so it is ready here.
		initAdView(this, mHandler, mLayoutAdView);
		if (savedState != null)
		{
			// Saved fields are restored before the drawer toggle and fragments are set up, because
			// later calls read mActiveView.
			mActiveView = savedState.getInt(CURRENT_PAGE);
			mSeenTutorial = savedState.getBoolean("seen_tutorial");
			mRestorePurchase = savedState.getBoolean(RESTORING);
		}
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.label_toggle_cmd,
				R.string.label_toggle_cmd)
		{
			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view)
			{
				supportInvalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state. */
			@Override
			public void onDrawerOpened(View drawerView)
			{
				supportInvalidateOptionsMenu();
			}
		};
		mLeftPane.setNavigationItemSelectedListener(this);
		mDrawer.addDrawerListener(mDrawerToggle);

		// Registers a local broadcast receiver
		mLocalBroadcast = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evsalix.livebible.viewer");
		mLocalBroadcast.registerReceiver(mCommandReceiver, filter);

		mImageFetcher = UIUtils.getImageFetcher(this, THUMBNAIL_SIZE,
				THUMBNAIL_SIZE);
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener);
		// Reattaches any purchase fragment kept across recreation, so its listeners keep working.
		mIAPClientFragment =
				(IAPClientFragment) fragmentManager.findFragmentByTag(TAG_IAPCLIENT);
		// Only a fresh start runs analytics, config reload, the daily checks and the home view.
		// After a recreation, the restored fragment is found again through syncActionBarState.
		if (savedState == null)
		{
			AnalyticsUtils.getInstance(this).activityStart(this);
			FrameworkApplication.getInstance().reloadConfig();
			checkLastUsed();
			activateView(0, null);

			// If there is a request for a specific activity, we process 
			// it accordingly.

			Intent intent = getIntent();
			// A launch intent with a "view" extra moves on from home to that view, unless that
			// view is already showing.
			if (Intent.ACTION_VIEW.equals(intent.getAction()))
			{
				int viewId = intent.getIntExtra("view", -1);
				if (viewId != -1)
				{
					//  Don't switch to the current screen.

					if (mActiveView != viewId)
					{
						Bundle args = new Bundle();
						args.putBoolean("viewer", false);
						UINavigationUtils.switchToView(this, viewId, 0, args);
					}
				}
			}
		}
		else
		{
			syncActionBarState();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Called again on every supportInvalidateOptionsMenu, so the search item is added or
		// removed as the active view changes.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		SupportMenuItem searchItem = (SupportMenuItem) menu.findItem(R.id.action_search);
		if (isSearchEnabled())
		{
			setupSearchView(searchItem);
		}
		else
		{
			menu.removeItem(R.id.action_search);
		}
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// The receiver is unregistered before mLocalBroadcast is nulled. Handler callbacks and
		// messages are dropped so no posted runnable runs against this destroyed activity. The
		// purchase fragment is kept (remove false).
		destroyAdViews(true, true);
		disconnectInAppClientFragment(false);
		mLocalBroadcast.unregisterReceiver(mCommandReceiver);
		mImageFetcher.flushCache();
		mImageFetcher.closeCache();
		mHandler.removeCallbacksAndMessages(null);
		mLocalBroadcast = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Before Eclair the back key is forwarded to onBackPressed by hand.

		if ((Build.VERSION.SDK_INT < VERSION_ECLAIR) && 
				(keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false, so the tapped drawer item is not shown as selected. Any id not listed returns
	 * to the home view. Opening the downloader sets flag 8, so coming back can show an
	 * interstitial.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			case R.id.about_cmd:
				EulaHelper.showEula(this);
				break;

			case R.id.downloader_cmd:
				showDrawer(false);
				UINavigationUtils.startActivityView(this, 9, 0, null);
				FrameworkApplication.getInstance().setApplicationFlags(8);
				break;

			case R.id.help_cmd:
				HelpDialogFragment.showHelpDialog(this);
				break;

			case R.id.media_cmd:
				showDrawer(false);
				startMediaPlayer();
				break;

			case R.id.notes_cmd:
				activateView(3, null);
				break;

			case R.id.purchase_cmd:
				showPurchases();
				break;

			case R.id.recorder_cmd:
				showDrawer(false);
				startMediaRecorder();
				break;

			case R.id.settings_cmd:
				intent = new Intent(FrameworkActivity.this, SettingsActivity.class);
				startActivityForResult(intent, BIBLE_CONFIG);
				break;

			case R.id.sharethis_cmd:
				showDrawer(false);
				shareThisApp();
				break;

			case R.id.studyplan_cmd:
				activateView(BIBLE_MUSIC, null);
				break;

			default:
				activateView(0, null);
				break;
		}
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// setIntent keeps getIntent pointing at the latest intent for later reads.
		setIntent(intent);
		if (intent != null)
		{
			if (Intent.ACTION_SEARCH.equals(intent.getAction()))
			{
				// A search query goes to the active fragment only if it filters; otherwise the
				// query is dropped.
				String query = intent.getStringExtra(SearchManager.QUERY);
				Fragment currentFragment = mActiveFragment;
				if ((currentFragment != null) && (currentFragment instanceof ISearchFilter))
				{
					ISearchFilter searchView = (ISearchFilter) currentFragment;
					searchView.onSearchSubmit(query);
				}
			}
			else if (Intent.ACTION_VIEW.equals(intent.getAction()))
			{
				int viewId = intent.getIntExtra("view", -1);
				if (viewId != -1)
				{
					if (mActiveView != viewId)
					{
						Bundle bundle = new Bundle();
						bundle.putBoolean("viewer", false);
						UINavigationUtils.switchToView(this, viewId, 0, bundle);
					}
				}

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}
		switch (item.getItemId())
		{
			case android.R.id.home:
				showHomeScreen();
				break;

			case R.id.action_search:
				// The one-shot search manager listeners are set up before the search is requested.
				setupSearchManager();
				onSearchRequested();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.pauseAdView();
		super.onPause();
		// Tells the image fetcher to stop its pending work early and writes its cache out while
		// the activity is not visible.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	protected void onPostCreate(Bundle savedState)
	{
		super.onPostCreate(savedState);
		// Sync the toggle state after onRestoreInstanceState has occured.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		super.resumeAdView();
		// Settings are reloaded on every resume, since settings or purchases may have changed
		// elsewhere. Flag 1 asks once for the image disk cache to be reset, and it is cleared
		// here.
		reloadSettings();
		boolean reset = FrameworkApplication.getInstance().
				getApplicationFlags(1);
		if (reset)
		{
			FrameworkApplication.getInstance().clearApplicationFlags(1);
			mImageFetcher.resetDiskCache();
		}
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stores the three fields that onCreate reads back from savedState.
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_PAGE, mActiveView);
		outState.putBoolean(RESTORING, mRestorePurchase);
		outState.putBoolean("seen_tutorial", mSeenTutorial);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mImageFetcher.setExitTasksEarly(false);
		// While the EULA is not accepted, the drawer opens. A fresh install resets the defaults
		// and shows the EULA; an older install is marked accepted without asking. Either way the
		// update is flagged to run on the next focus gain.
		if (!EulaHelper.hasAcceptedEula(this))
		{
			showDrawer(true);
			if (isFirstRun())
			{
				restoreDefaultSettings();
				EulaHelper.showEula(this);
			}
			else
			{
				EulaHelper.setAcceptedEula(this);
			}
			mUpdateComplete = false;
		}
		loadPreferences();
		// The feed service is started only when it is not running and either the favourites source
		// is chosen or feeds are configured.
		if (!ServiceBase.isServiceRunning(this, RSSFeedService.class.getName()))
		{
			List<String> feeds = BibleStatic.getServiceFeeds(this);
			if (shouldRestartRSSService() || (feeds.size() > 0))
				BibleStatic.startFeedService(getApplicationContext());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
		{
			// Posted so the permission and startup chain runs after focus dispatch has finished.
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ensureAppSDStorageAccessibleOnFocusChanged();
				}
			});
		}
	}

	void reloadSettings()
	{
		loadPreferences();
		updateAdsConfig();
		// Ads are hidden in the reader view, the same rule as in activateView and
		// invalidateActionBar.
		boolean showAds = (mShowAds && (mActiveView != BIBLE_LOOKUP));
		boolean havePublisherAds = (mPublisherAdView != null);
		setupAdView(showAds, havePublisherAds);
	}

	void restoreDefaultSettings()
	{
		SharedPreferences preferences = getSharedPreferences("LookupPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Editor.commit applies clear() before any puts, whatever order they were made in, so
		// values put earlier here, like seen_tutorial, survive a later clear.
		boolean tutorialSeen = preferences.getBoolean("seen_tutorial", false);
		if (tutorialSeen)
		{
			editor.putBoolean("seen_tutorial", true);
		}
		int prvConfig = preferences.getInt("config", 0);
		int prvLicVer = preferences.getInt("licver", 0);
		String donorId = preferences.getString("donate", "");
		// Any install that is not at licver 138 with config 1 gets the reminder defaults. A full
		// reset happens only when config is not 1 or licver is below 120. For example, licver 130
		// with config 1 keeps the user's settings, while licver 100 clears everything but
		// storage_dir and a non-empty donor id.
		boolean restore = (prvLicVer != 138) || (prvConfig != 1);
		if (restore)
		{
			String traileNode = preferences.getString("storage_dir", "");
			if ((prvConfig != 1) || (prvLicVer < 120))
			{
				editor.clear();
				editor.putString("fontname", "sans");
				editor.putString("textsize", "Normal");
				editor.putString("fontsize", "12pt");

				editor.putInt("textcolor", Color.BLACK);
				editor.putInt("backcolor", Color.WHITE);
				editor.putInt("linkcolor", Color.BLUE);
				editor.putInt("hlcolor", 0xFFFFF9CE);
				editor.putInt("wojcolor", 0xFFF04040);

				editor.putString("encoder", "wav");
				editor.putString("speech", "enable");

				editor.putBoolean("sync", true);
				editor.putBoolean("tflip", true);
				editor.putBoolean("taction", true);
				editor.putBoolean("screen_rotation", true);
				editor.putBoolean("reader", true);
				editor.putInt("screen_timeout", 60000);
				editor.putString("storage_dir", traileNode);
			}
			editor.putBoolean("iremind", true);
			editor.putBoolean("sremind", true);
			if (!preferences.contains("pvotd"))
			{
				editor.putString("pvotd", "BibleGateway");
				editor.putString("prefresh", String.valueOf(60));
				editor.putString("history", String.valueOf(500));
			}
			editor.putInt("config", 1);
			if (!TextUtils.isEmpty(donorId))
				editor.putString("donate", donorId);
		}
		editor.commit();
	}

	/**
	 * Runs the application package setup off the main thread behind a modal, indeterminate
	 * progress dialog that keeps the screen on. It is started only by startUpdater.
	 */
	private class SystemUpdateTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog;

		public SystemUpdateTask()
		{

		}

		@Override
		protected Void doInBackground(Void... params)
		{
			FrameworkApplication.getInstance().setupApplicationPackage();
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (progressDialog != null)
			{
				progressDialog.dismiss();
			}
			// Marks the update done and clears the task reference. Once the dialog is gone and
			// focus returns, the next focus gain moves on to the tutorial check.
			mUpdateComplete = true;
			mSystemUpdateTask = null;
			progressDialog = null;
		}

		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog(FrameworkActivity.this, R.style.AppPopupTheme);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.title_progress_wait));
			progressDialog.show();
			Window window = progressDialog.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
}
