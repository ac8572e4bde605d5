package inappbilling.helpers;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class PurchaseChecker {

    // Unpaid, each setting type runs on 1 account; an owned "more_accounts" purchase lifts that limit for every type.
    public static int getAllowedCount(Integer settingType, BillingClient billingClient) {
        List<Purchase> purchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if ("more_accounts".equals(purchase.getSku())) return Integer.MAX_VALUE;
            }
        }
        return 1;
    }
}
