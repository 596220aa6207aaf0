// Stand-in for com.android.billingclient:billing-ktx (the suspend forms of the Google Play Billing
// calls), which the package registry does not serve; see BillingClient.
package com.android.billingclient.api

/** Outcome of queryProductDetails. */
class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)

/** Outcome of queryPurchasesAsync. */
class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

/** Outcome of consumePurchase. */
class ConsumeResult(val billingResult: BillingResult)

/**
 * Returns at once without suspending, where the library's form waits for the store's asynchronous
 * answer.
 */
suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult =
    productDetailsOnSale(params)

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult =
    ownedPurchases(params)

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    consumeOwned(params)
