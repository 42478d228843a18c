/*
 * Checks restoring purchases against BillingStore subclasses that report different owned
 * purchases. restore() builds the Host around the given store, opens the purchase dialog from the
 * drawer and clicks its first item; each test then polls the host until the app answers with a
 * message, an unlock or a consumption. The host is created only inside restore(), so each test
 * calls it before tearDown closes the host.
 */
package com.Evsalix.LiveBible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.Evsalix.LiveBible.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import stubserver.BillingStore;

/**
 * Restoring purchases against the store stand-in: unpaid as it is, and paid as only this test makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** The store of an account that bought the small donation: set up by this test alone. */
    static final class PaidStore extends BillingStore {
        /**
         * Reports one owned "app.donation.small" purchase as JSON with purchaseState 0;
         * purchaseTime is taken anew on each call, and the type argument is ignored, so every
         * query gets this purchase.
         */
        @Override
        protected List<String> ownedPurchases(String type) {
            return Collections.singletonList("{\"orderId\":\"GPA.0001\",\"productId\":\"app.donation.small\","
                    + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,"
                    + "\"purchaseToken\":\"token-1\"}");
        }
    }

    /** A store where the account owns the starter pack, which it lets the app consume: this test's alone. */
    static final class StarterStore extends BillingStore {
        /**
         * Tokens passed to consumePurchase, in call order.
         */
        final List<String> consumed = new java.util.ArrayList<>();

        /**
         * The starter purchase is reported only while consumed is empty; after the first
         * consumePurchase the account owns nothing.
         */
        @Override
        protected List<String> ownedPurchases(String type) {
            return consumed.isEmpty() ? Collections.singletonList("{\"orderId\":\"GPA.0002\",\"productId\":\"livebible.starter\","
                    + "\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,"
                    + "\"purchaseToken\":\"token-2\"}") : Collections.<String>emptyList();
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            return 0;
        }
    }

    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The Host talks to the given store, so each test decides what the account owns. Clicking item
     * 0 of the dialog titled view_purchase starts the restore these tests check.
     */
    private FrameworkActivity restore(BillingStore store) throws Exception {
        host = new Host(store);
        host.installed();
        FrameworkActivity home = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        NavigationView drawer = (NavigationView) home.findViewById(R.id.left_drawer);
        home.onNavigationItemSelected(drawer.getMenu().findItem(R.id.purchase_cmd));
        AlertDialog dialog = waitFor(home.getString(R.string.view_purchase));
        shadowOf(dialog).clickOnItem(0);
        return home;
    }

    /**
     * Loops until the latest showing dialog has this title; each miss asserts the ten-second
     * deadline, so a missing dialog fails instead of hanging. Titles go through String.valueOf, so
     * a missing title reads "null" and never matches.
     */
    private AlertDialog waitFor(String title) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            host.run();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return dialog;
            }
            assertTrue("no dialog " + title, System.currentTimeMillis() < deadline);
        }
    }

    @Test
    public void restoringWithNothingOwnedSaysSo() throws Exception {
        FrameworkActivity home = restore(new BillingStore());
        long deadline = System.currentTimeMillis() + 10000;
        String message = null;
        // message starts null, so the loop runs at least once and polls the latest dialog's
        // message until it equals the no-purchase text.
        while (!home.getString(R.string.message_iap_nopurchase_found).equals(message)) {
            assertTrue("no answer to the restore: " + message, System.currentTimeMillis() < deadline);
            host.run();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            message = dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
        }
        assertFalse("the recorder stays locked", BibleStatic.unlockFeature(home, 1));
    }

    @Test
    public void restoringAPaidDonationStoresItAndUnlocks() throws Exception {
        FrameworkActivity home = restore(new PaidStore());
        long deadline = System.currentTimeMillis() + 10000;
        // Polls until the donation unlocks feature 1, then the stored subscription must list the
        // donation's sku first.
        while (!BibleStatic.unlockFeature(home, 1)) {
            assertTrue("the donation does not unlock the recorder", System.currentTimeMillis() < deadline);
            host.run();
        }
        Subscription stored = AppStorage.readSubscription(home, null);
        assertEquals("app.donation.small", stored.subs.get(0).sku);
        // Idling the main looper before close lets posted work finish, so the relaunch sees the
        // supporter state and the ads container stays empty.
        shadowOf(Looper.getMainLooper()).idle();
        host.close();
        FrameworkActivity again = host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        assertEquals("a supporter sees no ads", 0,
                ((android.view.ViewGroup) again.findViewById(R.id.content_ads)).getChildCount());
    }

    @Test
    public void aRestoreAfterAStarterDownloadConsumesTheStarter() throws Exception {
        StarterStore store = new StarterStore();
        FrameworkActivity home = restore(store);
        long deadline = System.currentTimeMillis() + 10000;
        String message = null;
        while (!home.getString(R.string.message_iap_purchase_success).equals(message)) {
            assertTrue("the starter is not restored", System.currentTimeMillis() < deadline);
            host.run();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            message = dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
        }
        // what the library does once a download used the starter pack
        FrameworkApplication.getInstance().setApplicationFlags(16);
        assertTrue(FrameworkApplication.getInstance().getApplicationFlags(16));
        shadowOf(Looper.getMainLooper()).idle();
        host.close();
        host.launch(FrameworkActivity.class, new Intent(host.app(), FrameworkActivity.class));
        // The deadline set before the first wait also covers this one, so the whole test has ten
        // seconds. The relaunch must consume the starter with token-2, and flag 16 must be cleared
        // after one more run.
        while (store.consumed.isEmpty()) {
            assertTrue("the starter is not consumed", System.currentTimeMillis() < deadline);
            host.run();
        }
        assertEquals("token-2", store.consumed.get(0));
        host.run();
        assertFalse("the restore ran once", FrameworkApplication.getInstance().getApplicationFlags(16));
    }
}
