/*
 * Drives the browser screen under Robolectric: the splash hand-over, title bar building, address
 * entry, the licence flow with a refused purchase, history navigation, tabs, and the reset that
 * leaves one home tab. Before each test the first-settings flag is stored in default preferences.
 * Loads are read back from ShadowWebView, and work posted to the main looper is idled before each
 * check.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;

import app.auth.BillingClientManager;
import app.core.AppConfig;
import app.core.AppContext;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import jp.co.obranix.consumer.ifilter.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Before
    public void firstSettingsDone() {
        // commit() writes at once, so the flag is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("done_first_settings", true).commit();
    }

    private static BrowserActivity startBrowser() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        // Idles the main looper so work posted during startup has run before the test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void splashHandsOverToBrowser() {
        // launched is cleared first, so the assertion shows the splash set it.
        AppContext.launched = false;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // A pre-draw is dispatched by hand, as a real frame would do, and the looper is then
        // advanced 300 ms so the delayed hand-over runs.
        splash.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppContext.launched);
    }

    @Test
    public void titleBarBuildsOnALowMemoryDeviceOutsidePhoneLayout() {
        BrowserActivity activity = startBrowser();
        // On a low-RAM device with the soho edition the menu view is GONE. The static edition is
        // restored in finally for later tests.
        shadowOf((ActivityManager) AppContext.context.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        FeatureFlags.edition = "soho";
        try {
            assertEquals(View.GONE, new TitleBar(activity).findViewById(R.id.menu).getVisibility());
        } finally {
            FeatureFlags.edition = "consumer";
        }
    }

    @Test
    public void aWebViewOutsideTheBrowserTakesATouch() {
        TitleBarWebView view = TitleBarWebView.getInstance(RuntimeEnvironment.getApplication());
        // A TitleBarWebView built from the application context rather than a BrowserActivity takes
        // a touch-down. The test passes if no exception is thrown.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void urlEnteredInTitleBarLoadsInCurrentTab() {
        BrowserActivity activity = startBrowser();
        // Clicking the title background opens an address dialog.
        activity.findViewById(R.id.title_bg).performClick();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(android.R.id.edit)).setText("www.example.com/a");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.example.com/a", shadowOf(activity.getTopWindow()).getLastLoadedUrl());
    }

    @Test
    public void httpAloneTypedInTheBarReplacesThePreviousAddress() {
        BrowserActivity activity = startBrowser();
        WebView page = activity.getTopWindow();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // onPageStarted is called by hand, as a WebView would call it, to update the URL view. The
        // shown address leaves out the scheme: a.example/x.
        client.onPageStarted(page, "http://a.example/x", null);
        TextView url = activity.findViewById(R.id.url);
        assertEquals("a.example/x", url.createAccessibilityNodeInfo().getText().toString());

        activity.findViewById(R.id.title_bg).performClick();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(android.R.id.edit)).setText("http://");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        client.onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        assertEquals(0, url.length());
    }

    @Test
    public void theLicenceActionEndsOnThePurchaseErrorPageAndAForgedPurchaseIsRefused() throws Exception {
        // The URLs of the default edition, whichever edition an earlier test built them for.
        AppConfig.buildUrls();
        // Starting with the ACTION_INTENT.LICENSE action begins the licence flow.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, new Intent("ACTION_INTENT.LICENSE")).setup().get();
        // The BillingClientManager singleton is read from its private static field, so the test
        // can inject a purchase and reset the manager afterwards.
        Field instance = BillingClientManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        BillingClientManager manager = (BillingClientManager) instance.get(null);
        try {
            ShadowWebView page = shadowOf(activity.getTopWindow());
            // The test idles until the licence flow lands on the purchase error page.
            ArsTestSupport.idleUntil(() -> AppConfig.purchaseErrorUrl.equals(page.getLastLoadedUrl()));
            assertEquals(AppConfig.purchaseErrorUrl, page.getLastLoadedUrl());

            // A purchase whose signature the app's key does not verify is reported ready.
            activity.getTopWindow().loadUrl(AppConfig.purchasingUrl);
            // The purchase JSON names a product and a token, and the signature string comes
            // separately.
            manager.setPurchase(new Purchase("{\"productId\":\"licence_1y\",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl"));
            // The private listener is fetched and onPurchaseReady is called on it directly, as the
            // billing client would after a purchase.
            Field listener = BillingClientManager.class.getDeclaredField("listener");
            listener.setAccessible(true);
            ((BillingClientManager.ManagerListener) listener.get(manager)).onPurchaseReady();
            shadowOf(Looper.getMainLooper()).idle();
            // The page returns to purchaseErrorUrl instead of staying on purchasingUrl, so the
            // purchase was refused.
            assertEquals(AppConfig.purchaseErrorUrl, page.getLastLoadedUrl());
        } finally {
            // The manager is reset so the injected purchase does not carry into other tests.
            manager.reset();
        }
    }

    @Test
    public void backAndForward() {
        BrowserActivity activity = startBrowser();
        ShadowWebView page = shadowOf(activity.getTopWindow());
        // Two history entries give one step back and none forward.
        page.pushEntryToHistory("http://a.example/");
        page.pushEntryToHistory("http://b.example/");
        assertTrue(activity.canGoBack());
        assertFalse(activity.canGoForward());
        // With history to go back to, goBackOnePageOrQuit steps back once, and forward then
        // becomes possible.
        activity.goBackOnePageOrQuit();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.canGoForward());
        activity.goForward();
        assertEquals(1, page.getGoForwardInvocations());
    }

    @Test
    public void secondTabOpensAndClosesOnBack() {
        BrowserActivity activity = startBrowser();
        Tab first = activity.getTabControl().getCurrentTab();
        // A long click on the tabs button opens a second tab and makes it the current one.
        activity.findViewById(R.id.tabs).performLongClick();
        assertEquals(2, activity.getTabControl().getTabCount());
        assertNotSame(first, activity.getTabControl().getCurrentTab());
        // The new tab has no page to go back to, so back closes it.
        activity.goBackOnePageOrQuit();
        assertEquals(1, activity.getTabControl().getTabCount());
        assertSame(first, activity.getTabControl().getCurrentTab());
    }

    @Test
    public void resetLeavesOneHomeTab() throws Exception {
        BrowserActivity activity = startBrowser();
        Tab first = activity.getTabControl().getCurrentTab();
        // Two more tabs make three before the reset is forced.
        activity.openTabToHomePage();
        activity.openTabToHomePage();
        ResetEvent.forceReset();
        // Polls up to 200 times, sleeping 10 ms and advancing the main looper 200 ms each round,
        // until the reset task has stopped and one tab remains. The assertions below then check
        // the outcome.
        for (int i = 0; i < 200 && (ResetTask.isRunning() || activity.getTabControl().getTabCount() > 1); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(1, activity.getTabControl().getTabCount());
        Tab tab = activity.getTabControl().getCurrentTab();
        // The remaining tab is a new one rather than the first, and it has loaded the configured
        // home page.
        assertNotSame(first, tab);
        assertEquals(BrowserSettings.getInstance(activity).getHomePage(), shadowOf(tab.getWebView()).getLastLoadedUrl());
    }
}
