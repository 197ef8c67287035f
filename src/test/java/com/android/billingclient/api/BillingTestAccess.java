package com.android.billingclient.api;

/**
 * Test-only access to the billing stand-in: makes a purchase owned, as if it had been bought
 * earlier, to show what the app does once it is paid. The stand-in itself never does this.
 */
public class BillingTestAccess {

    public static void ownPurchase(String sku) {
        BillingClient.ownedPurchases.add(new Purchase(sku, Purchase.PurchaseState.PURCHASED));
    }

    public static void forgetPurchases() {
        BillingClient.ownedPurchases.clear();
    }
}
