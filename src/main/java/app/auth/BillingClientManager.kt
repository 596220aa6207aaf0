/*
 * Wraps a Play Billing client as a shared singleton that connects on construction, loads product
 * details and owned purchases, runs one purchase flow at a time and consumes the bought item.
 * After setup succeeds, an IO coroutine runs the product query and then the purchase query, and
 * reports both through ManagerListener.onSetupResult. A purchase is stored in the purchase field
 * by onPurchasesUpdated or queryPurchasesAsync, and onPurchaseReady signals it can be read. In
 * test mode the chosen product id is kept in default shared preferences and the fixed test product
 * is bought instead. Obtain it through getInstance; reset drops the instance.
 */
package app.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.preference.PreferenceManager
import app.core.AppContext
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import flags.FeatureFlags
import kotlinx.coroutines.Dispatchers
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Singleton class to manage GoogleBillingClient.
 */
class BillingClientManager(
) : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Callbacks for the single registered listener; onSetupResult may be called from an IO
     * coroutine, a plain background thread or the setup callback.
     */
    interface ManagerListener {
        fun onSetupResult(success: Boolean)
        fun onPurchaseReady()
    }

    /**
     * Scope for the suspend billing calls; code after each await runs on an IO thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO)

    private val billingClient: BillingClient =
        BillingClient.newBuilder(AppContext.context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

    /**
     * Replaced on every getInstance call, so only the most recent caller gets callbacks.
     */
    private var listener: ManagerListener? = null

    /**
     * Null until a product query succeeds, and set back to null when a query fails or on reset;
     * launchPurchaseFlow returns false while it is null.
     */
    private var productDetailsList: List<ProductDetails>? = null

    /**
     * The first supported purchase found; the verification and token getters read it and assume it
     * is non-null outside test mode.
     */
    var purchase: Purchase? = null

    /**
     * Set when Play answers ITEM_ALREADY_OWNED, so the next purchase query that finds a supported
     * purchase fires onPurchaseReady once and clears it.
     */
    private var purchasePending = false
    /**
     * Blocks a second launchBillingFlow until onPurchasesUpdated clears it, whatever that result
     * is.
     */
    private var purchaseFlowLaunched = false
    private var setupStarted = false
    private var setupSuccessful = false

    init {
        // start connecting to Google Play
        billingClient.startConnection(this)
    }

    val isSetupStarted: Boolean
        get() = setupStarted
    val isSetupSuccessful: Boolean
        get() = setupSuccessful

    /**
     * Builds a numeric string from random.nextInt(10) calls; the range 0..<15 gives 15 digits, for
     * example "482019375561203".
     */
    private fun generateOrderId(): String {
        val random = Random()
        val builder = StringBuilder(16)
        for (i in 0..<16 - 1) {
            builder.append(random.nextInt(10))
        }
        return builder.toString()
    }

    /**
     * Returns a product id from AuthManager.productIds, or null when the purchase is null or its
     * product list is empty or unmatched. In test mode the purchase's own ids are ignored: the id
     * saved by launchPurchaseFlow is returned if it is supported.
     */
    private fun findSupportedProduct(purchase: Purchase?): String? {
        if (purchase == null) {
            return null
        }

        val productIds = purchase.products
        for (productId in productIds) {
            if (FeatureFlags.isTestMode) {
                val sp = PreferenceManager.getDefaultSharedPreferences(AppContext.context)
                val testProductId = sp.getString(PREF_ITEM_PURCHASING, "android.test.purchased")
                if (AuthManager.productIds.contains(testProductId)) {
                    return testProductId
                }
            } else {
                if (AuthManager.productIds.contains(productId)) {
                    return productId
                }
            }
        }

        Log.e(TAG, "Unknown item. ${purchase.products}")
        return null
    }

    //
    // Setup Billing client
    //

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Called for the initial connection and for each retry after a disconnect.
        Log.d(TAG, "Setup finished.")

        // Marked started even when setup fails, since a result has been received.
        setupStarted = true

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Failed to start setting up Billing Client: " + billingResult.debugMessage)
            // ready lives in the companion, so this value is what later getInstance callers
            // receive from notifyListenerReady.
            ready = false
            listener!!.onSetupResult(ready)
            return
        }
        Log.d(TAG, "Setup successful.")

        setupSuccessful = true

        // query products
        Log.d(TAG, "Querying ProductDetails.")
        // The two queries run one after another; ready is true only if both return true, so a
        // failed product query reports failure even when purchases load.
        coroutineScope.launch {
            val qpSuccess = queryProductDetailsAsync()
            val qjSuccess = queryPurchasesAsync()
            ready = qpSuccess && qjSuccess
            listener!!.onSetupResult(ready)
        }
    }

    override fun onBillingServiceDisconnected() {
        Log.e(TAG, "Billing service disconnected.")
        setupStarted = false
        setupSuccessful = false
        val handler = Handler(Looper.getMainLooper())
        // Reconnects after a 3000 ms delay on the main looper; each further disconnect schedules
        // another attempt.
        handler.postDelayed(this::retryConnection, 3000)  // retry after 3 seconds
    }

    private fun retryConnection() {
        billingClient.startConnection(this)
    }

    /**
     * In order to make purchases, you need the ProductDetails object for the product.
     *
     * @return Boolean, true if success, false if failure
     */
    private suspend fun queryProductDetailsAsync(): Boolean {
        // Create a QueryProductDetailsParams object
        val productList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
        // Test mode asks only for the fixed test product, so productDetailsList then holds at most
        // that entry and launchPurchaseFlow always looks it up.
        if (FeatureFlags.isTestMode) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("android.test.purchased")
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        } else {
            for (productId in AuthManager.productIds) {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                )
            }
        }

        // Queries for product details using the android billing client
        val queryProductDetailsParamsBuilder: QueryProductDetailsParams.Builder =
            QueryProductDetailsParams.newBuilder()
        queryProductDetailsParamsBuilder.setProductList(productList)
        val queryProductDetailsParams = queryProductDetailsParamsBuilder.build()
        val productDetailsResult = billingClient.queryProductDetails(queryProductDetailsParams)

        val responseCode = productDetailsResult.billingResult.responseCode
        var result = false
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Query Product details failed: ${productDetailsResult.billingResult.debugMessage}")
            productDetailsList = null
        } else {
            productDetailsList = productDetailsResult.productDetailsList
            result = true
        }

        return result
    }

    //
    // Query purchases (known items in the Play Store)
    //

    /**
     * Query the purchases of the user and store the supported one.
     *
     * @return Boolean, true if success, false if failure
     */
    private suspend fun queryPurchasesAsync(): Boolean {
        // query purchases
        val queryPurchaseParamsBuilder = QueryPurchasesParams.newBuilder()
        queryPurchaseParamsBuilder.setProductType(BillingClient.ProductType.INAPP)
        val queryPurchaseParams = queryPurchaseParamsBuilder.build()
        val purchasesResult = billingClient.queryPurchasesAsync(queryPurchaseParams)

        val responseCode = purchasesResult.billingResult.responseCode
        Log.d(TAG, "Query purchases finished.")

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Failed to query purchases: ${purchasesResult.billingResult.debugMessage}")
            return false
        }
        Log.d(TAG, "Query purchases was successful.")

        // find correct purchase
        var purchase: Purchase? = null
        // Takes the first purchase with a supported product and ignores any later ones.
        for (pu in purchasesResult.purchasesList) {
            if (findSupportedProduct(pu) != null) {
                purchase = pu
                break
            }
        }
        if (purchase != null) {
            Log.d(TAG, "Has purchased Item. ${purchase.products[0]}")
            this.purchase = purchase // store
            // a pending purchase is now found
            if (purchasePending) {
                purchasePending = false
                listener!!.onPurchaseReady()  // notify purchase completed
            }
        } else {
            Log.d(TAG, "No purchased Item.")
        }

        return true
    }

    /**
     * Launch Purchase Flow.
     */
    fun launchPurchaseFlow(productId: String, activity: Activity): Boolean {
        // In test mode the real id is saved to preferences before being replaced, because
        // findSupportedProduct and purchasedProductId later read it back from there.
        var productId = productId
        if (FeatureFlags.isTestMode) {
            val sp = PreferenceManager.getDefaultSharedPreferences(AppContext.context)
            val editor = sp.edit()
            editor.putString(PREF_ITEM_PURCHASING, productId)
            editor.apply()
            productId = "android.test.purchased"
        }

        // set up the billing flow
        try {
            var productDetails: ProductDetails? = null
            // Returns false without starting a flow when product details never loaded.
            productDetailsList ?: return false
            for (productDetailsIt in productDetailsList!!) {
                if (productDetailsIt.productId == productId) {
                    productDetails = productDetailsIt
                    break
                }
            }
            if (productDetails == null) {
                Log.d(TAG, "productDetails is null")
                return false
            }
            val productParams = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .build()
            )
            val builder = BillingFlowParams.newBuilder()
            builder.setProductDetailsParamsList(productParams)
            val billingFlowParams = builder.build()

            // Checked after the params are built, so a repeated call still finds the product first
            // and then declines to start a second flow.
            if (purchaseFlowLaunched) {
                Log.d(TAG, "Purchases flow already launched.")
                return false
            }

            val result = billingClient.launchBillingFlow(activity, billingFlowParams)
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                purchaseFlowLaunched = true
                return true
            } else {
                Log.e(TAG, "LaunchBillingFlow: " + result.debugMessage)
                return false
            }
        } catch (ex: IllegalStateException) {
            Log.e(TAG, "launchPurchaseFlow", ex)
            return false
        }
    }

    /**
     * Outside test mode checks the stored purchase's signature against its original JSON with
     * PermissionChecker.
     */
    fun isPurchaseVerified(): Boolean {
        if (FeatureFlags.isTestMode) {
            return true
        } else {
            val sig = purchase!!.signature
            val data = purchase!!.originalJson
            return PermissionChecker.verifyPurchase(sig, data)
        }
    }

    /**
     * In test mode each read yields a new random value, so two reads of this property differ;
     * callers that need one token should read it once.
     */
    val purchaseToken: String
        get() = if (FeatureFlags.isTestMode) {
            generateOrderId()
        } else {
            purchase!!.purchaseToken
        }

    val purchasedProductId: String
        get() = if (FeatureFlags.isTestMode) {
            findSupportedProduct(purchase)!!
        } else {
            purchase!!.products[0]
        }

    fun setListener(listener: ManagerListener) {
        this.listener = listener
    }

    //
    // Handle purchase response
    //

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        // Cleared before the result is checked, so a cancelled or failed flow can be launched
        // again.
        purchaseFlowLaunched = false

        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.d(
                TAG,
                "purchasing: response: " + billingResult.responseCode + " " + billingResult.debugMessage
            )
            // An owned item does not arrive in this callback; the re-query started here finds it
            // and, because purchasePending is set, calls onPurchaseReady.
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // item already owned: mark the purchase as pending and query purchases again
                purchasePending = true
                coroutineScope.launch {
                    queryPurchasesAsync()
                }
            }

            return  // exit
        }

        // find correct purchase
        val purchase = purchases?.get(0)
        if (findSupportedProduct(purchase) != null) {
            Log.d(TAG, "Purchase successful.")
            this.purchase = purchase  // store
            listener?.onPurchaseReady()
        } else {
            Log.e(TAG, "Unknown purchasing.")
        }
    }

    /**
     * Consume the purchased item.
     */
    fun consumeItem() {
        val consumeParams = ConsumeParams.newBuilder()
        // The token is read now, before the coroutine starts, so later changes to purchase do not
        // affect which purchase is consumed.
        consumeParams.setPurchaseToken(purchase!!.purchaseToken)
        val cp = consumeParams.build()
        coroutineScope.launch {
            val consumeResult = billingClient.consumePurchase(cp)
            val responseCode = consumeResult.billingResult.responseCode
            val debugMessage = consumeResult.billingResult.debugMessage
            Log.d(TAG, "Consumption finished.")

            if (responseCode != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "Error Consumption: $responseCode, $debugMessage")
                return@launch
            }
            Log.d(TAG, "Consumption successful.")
            // Re-checks the purchase field as it is when the result arrives; it is cleared only if
            // it still holds a supported product.
            if (findSupportedProduct(purchase) != null) {
                purchase = null  // consumed
            }
        }
    }

    /**
     * Ends the connection and clears the singleton so the next getInstance builds a new client and
     * runs setup again.
     */
    fun reset() {
        purchase = null
        purchasePending = false
        productDetailsList = null

        setupSuccessful = false

        billingClient.endConnection()

        lock.withLock {
            instance = null
        }
    }

    companion object {
        private const val TAG = "BillingClientManager"
        private const val PREF_ITEM_PURCHASING = "purchasing_item"

        /**
         * Guards creation, replacement and clearing of instance; other fields and ready are used
         * without it.
         */
        private val lock: ReentrantLock = ReentrantLock()

        private var instance: BillingClientManager? = null
        private var ready = false

        /**
         * A new instance reports later, through onBillingSetupFinished. An existing one reports at
         * once on a new thread with the stored ready flag, so each caller gets exactly one
         * onSetupResult, for example false if setup failed earlier.
         */
        fun getInstance(listener: ManagerListener): BillingClientManager {
            lock.withLock {
                var create = false
                if (instance == null) {
                    instance = BillingClientManager()
                    create = true
                }
                instance!!.setListener(listener)
                if (create) {
                    return instance!!
                }
                Thread {
                    notifyListenerReady()
                }.start()
                return instance!!
            }
        }

        private fun notifyListenerReady() {
            instance!!.listener!!.onSetupResult(ready)
        }
    }
}
