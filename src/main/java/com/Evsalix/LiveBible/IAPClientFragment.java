/*
 * Retained across configuration changes, it binds to the billing service on attach through the
 * application context and keeps the proxy in mService. mService is null until connected and again
 * after a disconnect or onDestroy. Connection status reaches the host activity's handler only if
 * that activity implements IActivityHandler. queryInventoryAsync and consumeAsync fetch the proxy
 * on the calling thread, which throws IllegalStateException when not connected, then make the
 * remote calls on a new thread and post the listener call to the main looper. launchPurchaseFlow
 * stores the request code, listener and item type that handleActivityResult later uses, so only
 * the latest launched purchase is tracked.
 */
package com.Evsalix.LiveBible;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;

import com.Evsalix.LiveBible.iap.IabResult;
import com.Evsalix.LiveBible.iap.Inventory;
import com.Evsalix.LiveBible.iap.Purchase;
import com.Evsalix.LiveBible.iap.SkuDetails;
import com.Evsalix.LiveBible.ui.IActivityHandler;
import com.Evsalix.LiveBible.util.LogUtils;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment that talks to the store's in-app billing service (version 3): it binds the
 * service and reports the connection to the activity's handler as message 0x9000 with arg1
 * 0x9001 (ready), 0x9003 (billing unavailable) or 0x9004 (error); it queries the inventory,
 * runs the purchase flow and consumes purchases, each result on the main thread.
 */
public class IAPClientFragment extends Fragment {

	private static final String LOG_TAG = "IAPClientFragment";
	/**
	 * Version passed with every billing call; billing counts as supported only if inapp items work
	 * at this version.
	 */
	private static final int API_VERSION = 3;
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * The bind intent is limited to this package, so it resolves only to a service inside it.
	 */
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String STORE_PACKAGE = "com.android.vending";

	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService;
	private ServiceConnection mConnection;
	private Context mAppContext;
	/**
	 * Set by launchPurchaseFlow; handleActivityResult ignores any other code.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps the binding and any pending purchase state when the activity is
		// recreated.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Binding through the application context keeps the connection independent of any one
		// activity instance.
		mAppContext = context.getApplicationContext();
		ensureConnection();
	}

	@Override
	public void onDestroy() {
		// mConnection is non-null only after a successful bind call, so a failed bind is never
		// unbound.
		if (mConnection != null && mAppContext != null) {
			mAppContext.unbindService(mConnection);
		}
		mConnection = null;
		mService = null;
		super.onDestroy();
	}

	/**
	 * Reports a ready connection at once, else binds the billing service.
	 */
	public void ensureConnection() {
		// A call while already connected just repeats the ready status.
		if (mService != null) {
			postStatus(Constants.UPDATE_IAP_CONNECT);
			return;
		}
		// A bind already in flight reports through its own callback, so it is not repeated.
		if (mConnection != null) {
			return;
		}
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					postStatus(Constants.UPDATE_IAP_NOT_FOUND);
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mAppContext.getPackageName(), ITEM_TYPE_INAPP);
					// Support is stored app-wide before the status goes out: OK stores true and
					// posts ready, and any other code stores false and posts not found.
					BibleStatic.setBillingSupported(mAppContext, response == IabResult.BILLING_RESPONSE_RESULT_OK);
					postStatus(response == IabResult.BILLING_RESPONSE_RESULT_OK
							? Constants.UPDATE_IAP_CONNECT : Constants.UPDATE_IAP_NOT_FOUND);
				} catch (RemoteException e) {
					postStatus(Constants.UPDATE_IAP_ERROR);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		boolean bound;
		try {
			// A SecurityException from binding is treated like a failed bind.
			bound = mAppContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) {
			// Clearing the connection lets a later ensureConnection try again.
			mConnection = null;
			BibleStatic.setBillingSupported(mAppContext, false);
			postStatus(Constants.UPDATE_IAP_NOT_FOUND);
		}
	}

	private void postStatus(int status) {
		Activity activity = getActivity();
		// With no activity attached, or one that does not implement IActivityHandler, the status
		// is dropped.
		if (activity instanceof IActivityHandler) {
			Handler handler = ((IActivityHandler) activity).getHandler();
			if (handler != null) {
				// arg1 carries the status code; arg2 is unused.
				handler.sendMessage(Message.obtain(handler, Constants.UPDATE_IAP_STATUS, status, 0));
			}
		}
	}

	private IInAppBillingService service() {
		if (mService == null) {
			throw new IllegalStateException("Billing service is not connected");
		}
		return mService;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
			final List<String> subsSkus, final QueryInventoryFinishedListener listener) {
		// Fetched here so a missing connection throws on the caller's thread rather than inside
		// the worker.
		final IInAppBillingService service = service();
		final String packageName = mAppContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = new Inventory();
				try {
					queryPurchases(service, packageName, ITEM_TYPE_INAPP, inv);
					// In-app SKU details need both the flag and a non-null list, and subscriptions
					// are queried only when their list is non-empty.
					if (querySkuDetails && itemSkus != null) {
						querySkuDetails(service, packageName, ITEM_TYPE_INAPP, itemSkus, inv);
					}
					if (subsSkus != null && !subsSkus.isEmpty()) {
						queryPurchases(service, packageName, ITEM_TYPE_SUBS, inv);
						if (querySkuDetails) {
							querySkuDetails(service, packageName, ITEM_TYPE_SUBS, subsSkus, inv);
						}
					}
				} catch (Exception e) {
					// A failure at any step discards the partial inventory and reports an error
					// result with a null inventory.
					LogUtils.LOGE(LOG_TAG, "Inventory query failed", e);
					result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "Error refreshing inventory.");
					inv = null;
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				// The listener runs on the main thread even though the work ran on a worker
				// thread.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	private static void queryPurchases(IInAppBillingService service, String packageName, String itemType,
			Inventory inv) throws Exception {
		String continuation = null;
		// Purchases arrive in pages; each reply's continuation token requests the next page, and a
		// null or empty token ends the loop.
		do {
			Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continuation);
			checkResponse(owned);
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			if (data != null) {
				for (String json : data) {
					inv.addPurchase(new Purchase(itemType, json));
				}
			}
			continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuation != null && continuation.length() > 0);
	}

	private static void querySkuDetails(IInAppBillingService service, String packageName, String itemType,
			List<String> skus, Inventory inv) throws Exception {
		Bundle query = new Bundle();
		// Copied into an ArrayList because putStringArrayList takes only that type.
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, packageName, itemType, query);
		checkResponse(details);
		ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (list != null) {
			for (String json : list) {
				inv.addSkuDetails(new SkuDetails(itemType, json));
			}
		}
	}

	private static void checkResponse(Bundle bundle) throws Exception {
		// A null bundle counts as an error, while a bundle with no response code counts as OK.
		int response = bundle == null ? IabResult.BILLING_RESPONSE_RESULT_ERROR
				: bundle.getInt(RESPONSE_CODE, IabResult.BILLING_RESPONSE_RESULT_OK);
		if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
			throw new Exception("Billing response " + response);
		}
	}

	/**
	 * Starts the store's buy screen; its result comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) throws Exception {
		// A null itemType is requested as inapp.
		Bundle buy = service().getBuyIntent(API_VERSION, mAppContext.getPackageName(), sku,
				itemType == null ? ITEM_TYPE_INAPP : itemType, payload);
		int response = buy == null ? IabResult.BILLING_RESPONSE_RESULT_ERROR
				: buy.getInt(RESPONSE_CODE, IabResult.BILLING_RESPONSE_RESULT_OK);
		if (response != IabResult.BILLING_RESPONSE_RESULT_OK) {
			// A refused buy intent goes straight to the listener, and no purchase state is stored.
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buy.getParcelable(RESPONSE_BUY_INTENT);
		// Stored before launching so the result can be matched; a new launch replaces any earlier
		// pending listener.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPurchasingItemType = itemType;
		activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/**
	 * Ends a purchase flow: every result, cancelled or failed too, reaches the listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for results that belong to other requests, so the caller can handle them
		// itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared first, so a repeated result for the same code is ignored.
		mPurchaseListener = null;
		int response = data == null ? IabResult.BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra(RESPONSE_CODE, IabResult.BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		if (resultCode == Activity.RESULT_OK && response == IabResult.BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			try {
				Purchase purchase = new Purchase(mPurchasingItemType, purchaseData);
				listener.onIabPurchaseFinished(new IabResult(response, "Success"), purchase);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR,
						"Failed to parse purchase data."), null);
			}
		} else {
			// Example: RESULT_CANCELED with response OK becomes user-cancelled, and any other
			// failure still carrying OK is reported as a generic error.
			if (resultCode == Activity.RESULT_CANCELED && response == IabResult.BILLING_RESPONSE_RESULT_OK) {
				response = IabResult.BILLING_RESPONSE_RESULT_USER_CANCELED;
			}
			listener.onIabPurchaseFinished(new IabResult(response == IabResult.BILLING_RESPONSE_RESULT_OK
					? IabResult.BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = service();
		final String packageName = mAppContext.getPackageName();
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// The purchase token names what to consume, and the raw response code becomes
					// the result.
					int response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
					result = new IabResult(response, response == IabResult.BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
