// Stand-in for com.android.billingclient:billing (Google Play Billing), which the package registry
// does not serve; see BillingClient.
package com.android.billingclient.api;

/**
 * Outcome of a store call: a BillingClient.BillingResponseCode and a message for the log.
 */
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    /**
     * Only this package can create results here, where the library offers a public
     * BillingResult.newBuilder().
     */
    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
