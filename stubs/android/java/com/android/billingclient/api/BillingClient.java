// Stand-in for the Play billing client 1.x (com.android.billingclient:billing 1.x is not served; 4.x has another API),
// with only the members the app calls. It connects with code OK and owns no purchases: the app is unpaid. Only a
// test's own call to addPurchaseForTest adds a purchase.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<Purchase> testPurchases = new ArrayList<>();
    private boolean ready;

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private Builder() {
        }

        /** No purchase ever changes here, so the listener is never called. */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (this) {
            ready = true;
        }
        // The callback runs at once on the caller's thread, before startConnection returns; the
        // real client reports setup later, asynchronously.
        stateListener.onBillingSetupFinished(0);
    }

    public synchronized void endConnection() {
        ready = false;
    }

    /** The purchases a test added (of any type); none otherwise. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) return new Purchase.PurchasesResult(null);
        synchronized (testPurchases) {
            return new Purchase.PurchasesResult(new ArrayList<>(testPurchases));
        }
    }

    /** For tests only: the one way a purchase comes to exist. */
    public static void addPurchaseForTest(Purchase purchase) {
        synchronized (testPurchases) {
            testPurchases.add(purchase);
        }
    }

    public static void clearPurchasesForTest() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }
}
