// Stand-in for Play Billing, which is not rebuilt here. A test makes one to pass to BillingClient.answerNextFlow.
package com.android.billingclient.api;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final int purchaseState;
    private final String purchaseToken;
    private final boolean acknowledged;

    public Purchase(int purchaseState, String purchaseToken, boolean acknowledged) {
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
        this.acknowledged = acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
