/*
 * Drives BrowserActivity's WebViewClient by hand against a local ArsStubServer. Finishing the
 * sign-up URL with a sign-up cookie provisions the device, and each onPageStarted call after that
 * rates the URL, so a listed one gets the block page. setUp and tearDown both reset the shared
 * state, so no test sees another's settings. The done_first_settings preference is committed
 * before any activity is built.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import app.core.AppConfig;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import stubs.ars.ArsStubServer;

/** The browser signs the device up from the sign-up page and rates every page it starts. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFilteringTest {
    private ArsStubServer server;

    @Before
    public void setUp() throws Exception {
        ArsTestSupport.resetState();
        // Port 0 lets the server take any free port, which the tests later read back through the
        // server object.
        server = ArsStubServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("done_first_settings", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        ArsTestSupport.resetState();
    }


    @Test
    public void theSignUpPageProvisionsAndAListedPageGetsTheBlockPage() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView page = activity.getTopWindow();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The cookie is stored for the sign-up URL before that page is finished, so it is already
        // in the cookie store when the client handles the URL.
        CookieManager.getInstance().setCookie(AppConfig.signupSettingOkUrl, ArsTestSupport.signUpCookie(server, "parent-pass"));
        client.onPageFinished(page, AppConfig.signupSettingOkUrl);
        // idleUntil keeps polling while queued work runs, until AUTH_STATUS reaches 2; the ARID
        // read after it must then be 32 characters long.
        ArsTestSupport.idleUntil(() -> ConfigStore.settings.getInt("AUTH_STATUS") == 2);
        assertEquals(32, ConfigStore.settings.getString("ARID").length());

        client.onPageStarted(page, "https://news.example/today", null);
        // The two pages start back to back, so the block tag has to come from the later, listed
        // URL even though the first one may still be waiting on its rating.
        client.onPageStarted(page, "http://www.gamble.example/", null);
        ArsTestSupport.idleUntil(() -> BrowserActivity.BLOCK_PAGE_TAG.equals(page.getTag()));
        assertTrue(activity.getTabControl().getCurrentTab().isBlocked());
        String blockPage = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(blockPage, blockPage.contains("This page is about gambling.") && blockPage.contains("Gambling"));

        // Starting an unlisted URL again must clear the tag. There is nothing to wait on when
        // success is an absent tag, so the test sleeps 500 ms of real time for the reply and then
        // runs what it posted to the main looper.
        client.onPageStarted(page, "https://news.example/today", null);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getTag());
    }
}
