/*
 * Stand-in for the store's in-app billing service (the Play Store side of billing version 3).
 * It answers unpaid: nothing is owned, the SKU details come from stubs/data/skus.json, and every
 * purchase ends unpaid (the buy request is refused with BILLING_RESPONSE_RESULT_ERROR).
 */
package stubserver;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BillingStore extends IInAppBillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_ERROR = 6;

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? RESULT_OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> wanted = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(new String(Files.readAllBytes(
                    new File(StubServer.dataFolder(), "skus.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                JSONObject sku = all.getJSONObject(i);
                if (type.equals(sku.optString("type")) && wanted != null && wanted.contains(sku.getString("productId"))) {
                    details.add(sku.toString());
                }
            }
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
        } catch (IOException | JSONException e) {
            result.putInt("RESPONSE_CODE", RESULT_ERROR);
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // Arguments are ignored and no BUY_INTENT comes back, unlike the Play Store service, which
        // answers 0 with a pending intent for an item on sale.
        result.putInt("RESPONSE_CODE", RESULT_ERROR);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        ArrayList<String> data = new ArrayList<>();
        for (String purchase : ownedPurchases(type)) {
            data.add(purchase);
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // Only the data list is sent; the Play Store also sends item and signature lists.
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return result;
    }

    /** The purchase data (JSON) of what the account owns: nothing. */
    protected List<String> ownedPurchases(String type) {
        return new ArrayList<>();
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return 8; // BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
    }
}
