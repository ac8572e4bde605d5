package inappbilling.helpers;

import com.android.billingclient.api.BillingClient;

public class PurchaseChecker {

    public static int getAllowedCount(Integer settingType, BillingClient billingClient) {
        // TODO(issue 6)
        return 0;
    }
}
