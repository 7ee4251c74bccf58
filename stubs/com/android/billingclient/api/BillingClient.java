// Stand-in for Play Billing, which is not rebuilt here. It connects and finds every product asked
// for, and its purchase flow answers unpaid (the user cancelled). Only a test's own call to
// answerNextFlow makes the next flow answer otherwise, such as purchased or already owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static BillingResult nextFlowResult;
    private static List<Purchase> nextFlowPurchases;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the next purchase flow answers with this code and purchase (or none). */
    public static void answerNextFlow(int responseCode, Purchase purchase) {
        nextFlowResult = new BillingResult(responseCode, "set by a test");
        nextFlowPurchases = purchase == null ? null : Collections.singletonList(purchase);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            found.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = nextFlowResult;
        List<Purchase> purchases = nextFlowPurchases;
        nextFlowResult = null;
        nextFlowPurchases = null;
        if (result == null) {
            result = new BillingResult(BillingResponseCode.USER_CANCELED, "not paid");
        }
        listener.onPurchasesUpdated(result, purchases);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
