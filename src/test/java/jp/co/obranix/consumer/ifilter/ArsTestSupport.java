/*
 * Shared helpers for tests that run against ArsStubServer. resetState clears process-wide stores,
 * flags, singletons and lifecycle counters left by earlier Robolectric tests. provision fetches
 * the sign-up cookie over HTTP, decodes its common_settings JSON, feeds it to ArsClientInitTask
 * and returns the ARID. idleUntil pumps the main looper while background threads finish. Tests
 * call resetState before starting the server and again after stopping it, so each test begins and
 * ends on empty stores.
 */
package jp.co.obranix.consumer.ifilter;

import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.ars3client.ArsClientInitTask;
import stubs.ars.ArsStubServer;

/** Signs the device up on the stand-in rating server as the activation path does. */
public final class ArsTestSupport {
    private ArsTestSupport() {}

    /**
     * Each test has a new application and files directory, while the stores and flags are
     * process-wide: read the stores again from the new, empty files.
     */
    public static void resetState() {
        // The edition is set back first, because a test may have switched it to soho.
        flags.FeatureFlags.edition = "consumer";
        // Key names chosen at class load follow the default edition, whatever a later test sets.
        if (app.core.AppConstants.PASSWORD_HASH_KEY == null) throw new IllegalStateException();
        // An app-list refresh that an earlier test started in the background ends first.
        for (int i = 0; i < 100 && app.core.AppContext.dbState != 0; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        // The wait is at most 100 × 20 ms = 2 s. If the refresh is still running after that, or
        // the sleep is interrupted, the state is forced to 0 anyway.
        app.core.AppContext.dbState = 0;
        try {
            // The private static singleton is cleared through reflection, so no AppWatcher from an
            // earlier test is reused.
            java.lang.reflect.Field watcher = jp.co.obranix.consumer.ifilter.blocker.AppWatcher.class.getDeclaredField("instance");
            watcher.setAccessible(true);
            watcher.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Each load reads its store again from this test's files directory, which drops values an
        // earlier test wrote into memory.
        ConfigStore.common.load();
        ConfigStore.options.load();
        ConfigStore.bookmarks.load();
        ConfigStore.exceptAuthorities.load();
        app.core.AppContext.unblockState = 0;
        // No activity of an earlier test is started, and its browser gets no reset.
        while (app.core.AppContext.getStartedCount() > 0) app.core.AppContext.enterBackground();
        // The listener is cleared before the two events are sent, so they reach no listener an
        // earlier test set.
        jp.co.obranix.consumer.ifilter.browser.ResetEvent.setEventListener(null);
        jp.co.obranix.consumer.ifilter.browser.ResetEvent.appStoppedEvent(false);
        jp.co.obranix.consumer.ifilter.browser.ResetEvent.idleTimeoutEvent(false);
        // No accessibility service that an earlier test connected stays connected.
        new jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService().onUnbind(null);
    }

    /** The sign-up page's common_settings cookie value, as the browser receives it. */
    public static String signUpCookie(ArsStubServer server, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/ifilter/smph/register/signup.php?password=" + password).openConnection();
        // Only the text up to the first ';' is kept, which drops attributes such as the path and
        // leaves "common_settings=…". A missing header leaves cookie null, and a header with no
        // ';' makes substring throw.
        String cookie = c.getHeaderField("Set-Cookie");
        // Closing the body stream completes the request and frees the connection.
        c.getInputStream().close();
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /**
     * Provisions and authenticates; returns the ARID. The app-list upload and the support report,
     * whose URLs name the vendor's host, are pointed at the stand-in as the cookie points the rest.
     */
    public static String provision(ArsStubServer server, String password) throws Exception {
        String base = "http://127.0.0.1:" + server.getPort() + "/";
        app.core.AppConfig.sendAppInfoUrl = base + "smph_android/setting_receive/send_appinfo_categorize";
        app.core.AppConfig.supportInfoUrl = base + "support/android/support_info_post.php";
        String cookie = signUpCookie(server, password);
        // Removes the "common_settings=" name, then URL-decodes the rest into the JSON text.
        String json = URLDecoder.decode(cookie.substring("common_settings=".length()), StandardCharsets.UTF_8);
        assertTrue(ArsClientInitTask.parseCommonSettings(json));
        ArsClientInitTask.resetSettings();
        // ARID is read from the common store after resetSettings, not from the JSON directly.
        return ConfigStore.common.getString("ARID");
    }

    /** Runs the main looper until done holds, for up to 5 s, while background work goes on. */
    public static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. It returns quietly on timeout, so the caller
        // must assert the condition itself.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
