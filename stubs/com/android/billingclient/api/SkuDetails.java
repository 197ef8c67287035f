/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
 * Not the real library: it holds only what BBMainActivity calls and answers as a store where
 * nothing was bought. See README.md.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /** A plain placeholder: the stand-in has no price list. */
    public String getPrice() {
        return "-";
    }
}
