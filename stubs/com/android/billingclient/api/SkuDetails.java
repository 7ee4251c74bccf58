// Stand-in for Play Billing, which is not rebuilt here.
package com.android.billingclient.api;

public class SkuDetails {

    final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
