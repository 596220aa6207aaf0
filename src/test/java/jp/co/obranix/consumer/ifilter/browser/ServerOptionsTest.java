/*
 * Tests family options that the ARS server returns with page ratings: history and tab resets,
 * start page, safe search and a time schedule. Each test writes option lines to a temp family file
 * that the server reads, then starts a page so it gets rated. It waits until the options hold the
 * new OPTIONS_VERSION, which shows the new set arrived. BrowserProvider is registered so history
 * rows can be counted by URL.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import stubs.ars.ArsStubServer;

/** The family's settings reach the browser in the stand-in's rating replies. */
@RunWith(RobolectricTestRunner.class)
public class ServerOptionsTest {
    private ArsStubServer server;
    private Path family;
    /**
     * version counts up across the rate calls in one test, so every write carries an
     * OPTIONS_VERSION the wait can tell apart from the one before.
     */
    private int version;

    @Before
    public void setUp() throws Exception {
        ArsTestSupport.resetState();
        family = Files.createTempFile("family", ".txt");
        // The server is given the family file, and rate rewrites it before each rating.
        server = ArsStubServer.start(0, family);
        ArsTestSupport.provision(server, "parent-pass");
        // BrowserProvider is registered under the bookmarks URI's authority, so queries on that
        // URI reach it.
        Robolectric.setupContentProvider(BrowserProvider.class, AppConfig.bookmarksUri.getAuthority());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("done_first_settings", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Files.delete(family);
        ArsTestSupport.resetState();
    }

    /** The family file holds the lines; the browser starts a page and its rating brings them. */
    private void rate(BrowserActivity activity, String url, String... lines) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        // The pre-increment means the first call writes "OPTIONS_VERSION:1" and the second
        // "OPTIONS_VERSION:2" (with the constant's own text), and the wait below compares against
        // that new value.
        all.add(AppConstants.OPTIONS_VERSION + ":" + ++version);
        Files.write(family, all);
        WebView page = activity.getTopWindow();
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        // The wait is on the version, because a page that is not blocked changes nothing else the
        // test can see.
        ArsTestSupport.idleUntil(() -> ConfigStore.options.getInt(AppConstants.OPTIONS_VERSION) == version);
        assertEquals(version, ConfigStore.options.getInt(AppConstants.OPTIONS_VERSION));
    }

    /**
     * Counts bookmarks-provider rows whose URL column equals url; the try block closes the cursor.
     */
    private static int historyRows(String url) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AppConfig.bookmarksUri, null,
                BrowserProvider.URL + " = ?", new String[] {url}, null)) {
            return c.getCount();
        }
    }

    /** Runs the main looper, its clock going on, while background work goes on; up to 8 s. */
    private static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 50 ms of real time and moves the looper clock 100 ms, so over 160
        // rounds, timers on the main thread see 16 s pass.
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void resetOptionsClearHistoryAndCloseTabsOnStopAndWhenIdle() throws Exception {
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class).setup();
        BrowserActivity activity = controller.get();
        // Finishing the page records it in history, and a second tab is opened, so both the
        // history row and the tab count can show the reset.
        rate(activity, "https://news.example/", "option_reset_startup_type:1", "option_reset_exit_type:0", "option_reset_mode:1");
        WebView page = activity.getTopWindow();
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://news.example/");
        activity.openTabToHomePage();
        assertEquals(1, historyRows("https://news.example/"));
        // After pause and stop, the tabs must fall back to one and the history row must be gone.
        controller.pause().stop();
        runUntil(() -> activity.getTabControl().getTabCount() == 1);
        assertEquals(1, activity.getTabControl().getTabCount());
        assertEquals(0, historyRows("https://news.example/"));

        controller.start().resume();
        // The second option set adds the idle reset with an idle time of 1. No page is finished
        // before the wait, so only the tab count is checked.
        rate(activity, "https://news.example/", "option_reset_startup_type:1", "option_reset_exit_type:1",
                "option_reset_idle_type:1", "option_reset_idle_time:1", "option_reset_mode:1");
        activity.openTabToHomePage();
        // The idle check runs every 5 s.
        runUntil(() -> activity.getTabControl().getTabCount() == 1);
        assertEquals(1, activity.getTabControl().getTabCount());

        // A browser start resets as well.
        WebView top = activity.getTopWindow();
        shadowOf(top).getWebViewClient().onPageFinished(top, "https://news.example/");
        // The page is finished again to record history, then a fresh BrowserActivity is built; the
        // reset at its start must remove the row.
        Robolectric.buildActivity(BrowserActivity.class).setup();
        assertEquals(0, historyRows("https://news.example/"));
    }

    @Test
    public void startPageOptionOpensInTheNextNewTab() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        rate(activity, "https://news.example/", "ars3_commonset_startpage_edit_enable:1",
                "ars3_commonset_startpage_url:https://news.example/start");
        activity.openTabToHomePage();
        // The new tab loads the configured start page, which is what the last loaded URL shows.
        assertEquals("https://news.example/start", shadowOf(activity.getTopWindow()).getLastLoadedUrl());
    }

    @Test
    public void safeSearchOptionRewritesAGoogleSearch() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        rate(activity, "https://news.example/", "ars3_commonset_safe_search_enabled:1");
        activity.loadUrlFromUser("https://www.google.co.jp/search?q=cats");
        // The Google query keeps its own parameters, and safe=strict is appended at the end.
        assertEquals("https://www.google.co.jp/search?q=cats&safe=strict", shadowOf(activity.getTopWindow()).getLastLoadedUrl());
    }

    @Test
    public void theStrictSafeSearchLevelMakesBingStrict() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        rate(activity, "https://news.example/", "ars3_commonset_safe_search_enabled:1", "ars3_commonset_safe_search_level:2");
        activity.loadUrlFromUser("https://www.bing.com/search?q=cats");
        // For Bing the setting arrives as a cookie on the site rather than as a URL parameter.
        assertEquals("SRCHHPGUSR=ADLT=STRICT", CookieManager.getInstance().getCookie("https://www.bing.com/"));
    }

    @Test
    public void aScheduleBlocksItsQuarterHoursWithTheTimeLimitText() throws Exception {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView page = activity.getTopWindow();
        // With an all-'0' schedule the page stays unblocked, so the test sleeps, idles and then
        // expects no tag.
        rate(activity, "https://news.example/", schedule('0'));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getTag());

        // An all-'1' schedule and a different URL must give the block page with the text for
        // reason 18.
        rate(activity, "https://news.example/other", schedule('1'));
        ArsTestSupport.idleUntil(() -> BrowserActivity.BLOCK_PAGE_TAG.equals(page.getTag()));
        String blockPage = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(blockPage, blockPage.contains(jp.co.obranix.consumer.ifilter.ars3client.BlockReasons.getBlockReasonText(18)));
    }

    /** Filter mode 2 (the schedule alone), every quarter-hour of every day set to the state given. */
    private static String[] schedule(char state) {
        String[] lines = new String[8];
        lines[0] = "ars3_commonset_filter_mode:2";
        char[] day = new char[96];
        Arrays.fill(day, state);
        for (int d = 0; d < 7; d++) lines[d + 1] = "ars3_commonset_schedule_" + d + ":" + new String(day);
        return lines;
    }
}
