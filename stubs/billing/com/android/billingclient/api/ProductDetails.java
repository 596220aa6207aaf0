// Stand-in for com.android.billingclient:billing (Google Play Billing), which the package registry
// does not serve; see BillingClient.
package com.android.billingclient.api;

/**
 * A product on sale, as the store describes it. No product is on sale here, so the store
 * hands out none.
 */
public final class ProductDetails {
    private final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }
}
