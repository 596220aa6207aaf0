// Stand-in for com.android.billingclient:billing (Google Play Billing), which the package registry
// does not serve; see BillingClient.
package com.android.billingclient.api;

/**
 * Hears how the connection to the store goes.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
