/*
 * Robolectric tests of BillingClientManager outside test mode, with AuthManager.productIds
 * narrowed to a single product. Setup must report success through the listener and find no
 * purchase, a purchase flow launched from a bare activity must return false and leave no purchase,
 * and a purchase injected by the test must not count as verified. Because productIds is
 * process-wide, @After resets the shared manager and puts the saved list back.
 */
package app.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.core.AppContext;
import flags.FeatureFlags;

@RunWith(RobolectricTestRunner.class)
public class BillingClientManagerTest {
    private final Collection<String> savedIds = AuthManager.productIds;
    /**
     * The one-element array carries the result out of the anonymous listener, and the latch lets
     * the test wait until onSetupResult has run.
     */
    private final boolean[] setupResult = new boolean[1];
    private final CountDownLatch setupDone = new CountDownLatch(1);
    private BillingClientManager manager;

    @Before
    public void connect() {
        AppContext.context = RuntimeEnvironment.getApplication();
        FeatureFlags.isTestMode = false;
        AuthManager.productIds = Collections.singletonList("licence_1y");
        manager = BillingClientManager.Companion.getInstance(new BillingClientManager.ManagerListener() {
            @Override
            public void onSetupResult(boolean success) {
                setupResult[0] = success;
                setupDone.countDown();
            }

            @Override
            public void onPurchaseReady() {
            }
        });
    }

    @After
    public void disconnect() {
        manager.reset();
        AuthManager.productIds = savedIds;
    }

    @Test
    public void setupFindsNoPurchaseAndAPurchaseFlowDoesNotCompleteUnpaid() throws Exception {
        // Runs whatever setup queued on the main looper, which Robolectric leaves unrun until
        // idled; otherwise the latch could time out.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setupDone.await(5, TimeUnit.SECONDS));
        assertTrue(setupResult[0]);
        assertNull(manager.getPurchase());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With no billing service behind it, the flow cannot start, so the call returns false and
        // the idle that follows must not produce a purchase.
        assertFalse(manager.launchPurchaseFlow("licence_1y", activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(manager.getPurchase());
    }

    @Test
    public void aPurchaseSetByTheTestIsRefusedOutsideTestMode() throws Exception {
        // The signature is arbitrary text, so verification must fail whenever
        // FeatureFlags.isTestMode is false.
        manager.setPurchase(new Purchase("{\"productId\":\"licence_1y\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));
        assertFalse(manager.isPurchaseVerified());
    }
}
