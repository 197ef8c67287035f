/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves.
 * Not the real library: it holds only what BBMainActivity calls and answers as a store where
 * nothing was bought. See README.md.
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /** The flow always ends cancelled, so what it would sell is not kept. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
