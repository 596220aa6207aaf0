// Stand-in for com.android.billingclient:billing (Google Play Billing), which the package registry
// does not serve. There is no store here: setup succeeds, no product can be bought and none is
// owned, so every purchase flow ends unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;

/**
 * The connection to the store. Callbacks come on the main thread, as from Google Play.
 */
public class BillingClient {

    /** Response codes of BillingResult (the store's values). */
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** Product types. */
    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, where the library's call turns on support for pending
         * purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            // The stub drops the context and the purchases listener, so the listener is never
            // called, unlike the library, which reports purchase updates to it.
            return new BillingClient();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /** Connects; the listener hears the (successful) setup on the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        // Setup always reports OK here, and onBillingServiceDisconnected is never called, whereas
        // the library can report setup errors and a lost connection.
        mainHandler.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    /** Disconnects; a setup not yet reported is dropped. */
    public void endConnection() {
        mainHandler.removeCallbacksAndMessages(null);
        connected = false;
    }

    /**
     * Starts no purchase: no product is on sale here, so the flow is refused and the purchases
     * listener never hears of a purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult notReady = checkConnected();
        if (notReady != null) {
            return notReady;
        }
        return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "No product is on sale.");
    }

    /** Details of the products asked for that are on sale: none. */
    ProductDetailsResult productDetailsOnSale(QueryProductDetailsParams params) {
        BillingResult notReady = checkConnected();
        if (notReady != null) {
            return new ProductDetailsResult(notReady, null);
        }
        return new ProductDetailsResult(new BillingResult(BillingResponseCode.OK, ""),
                Collections.<ProductDetails>emptyList());
    }

    /** The user's purchases of the type asked for: none, as nothing can be bought. */
    PurchasesResult ownedPurchases(QueryPurchasesParams params) {
        BillingResult notReady = checkConnected();
        if (notReady != null) {
            return new PurchasesResult(notReady, Collections.<Purchase>emptyList());
        }
        return new PurchasesResult(new BillingResult(BillingResponseCode.OK, ""),
                Collections.<Purchase>emptyList());
    }

    /** Consumes the purchase with the token: no purchase is owned, so there is none to consume. */
    ConsumeResult consumeOwned(ConsumeParams params) {
        BillingResult notReady = checkConnected();
        if (notReady != null) {
            return new ConsumeResult(notReady);
        }
        return new ConsumeResult(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED,
                "No purchase with token " + params.getPurchaseToken() + "."));
    }

    private BillingResult checkConnected() {
        return connected ? null : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED,
                "Not connected to the store.");
    }
}
