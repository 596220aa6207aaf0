/*
 * Runs the rating-server jobs against ArsStubServer after a real provisioning in @Before, which
 * keeps the ARID for checks on the server side. The jobs are URL lookups, a rating sent under the
 * wrong key, server time, usage upload, a filter update task, managed-password checks and the soho
 * office check. @After stops the server, and resetState runs before and after each test, so an
 * edition or store value a test changes doesn't leak into the next.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.ConfigStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserProvider;
import stubs.ars.ArsStubServer;

@RunWith(RobolectricTestRunner.class)
public class ArsJobsTest {
    private ArsStubServer server;
    private String arid;

    @Before
    public void setUp() throws Exception {
        ArsTestSupport.resetState();
        server = ArsStubServer.start(0);
        arid = ArsTestSupport.provision(server, "parent-pass");
    }

    @After
    public void tearDown() {
        server.stop();
        ArsTestSupport.resetState();
    }

    @Test
    public void aListedHostIsBlockedAndAnotherAllowed() {
        UpdateCheckThread blocked = new UpdateCheckThread(null, "http://www.adult.example/page");
        // run() is called directly, so the lookup happens on the test thread and its result is
        // ready when the call returns.
        blocked.run();
        assertTrue(blocked.isFiltered());
        assertEquals(40, blocked.getRatingLevel());
        UpdateCheckThread allowed = new UpdateCheckThread(null, "https://news.example/");
        allowed.run();
        assertFalse(allowed.isFiltered());
    }

    @Test
    public void aRatingUnderAnotherKeyIsNotTaken() {
        Browser.arsCryption.setKey("not-the-provisioned-key");
        // The key is replaced after provisioning, so the server cannot accept the rating and
        // sendRating returns false.
        assertFalse(new Rating().sendRating(null, ""));
    }

    @Test
    public void serverTimeGivesTheServersClock() {
        long time = new ServerTime().fetchServerTime();
        // The stub answers with the clock of the same machine, so 5 s covers the round trip.
        assertTrue(Math.abs(time - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void usageUploadReachesTheServer() {
        FeatureFlags.edition = "soho";
        ConfigStore.common.putInt("USE_TIME", 1200);
        new UseTimeTask(true).run();
        // 1200 stored in USE_TIME reaches the server as 1200 / 60 = 20.
        assertEquals(20, server.getUseTime(arid));
    }

    @Test
    public void aFilterUpdateWithNoPreferenceEnds() throws Exception {
        FilterUpdateTask task = new FilterUpdateTask(Robolectric.buildActivity(Activity.class).setup().get());
        task.execute();
        // The task's completion is delivered through the main looper, so the looper is pumped
        // while the background part runs. idleUntil doesn't fail on timeout, hence the assert.
        ArsTestSupport.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void managedPasswordIsCheckedByTheServer() {
        ConfigStore.common.putInt(AppConstants.KEY_FILTER_MODE, 1);
        assertEquals(0, check("wrong"));
        assertEquals(1, check("parent-pass"));
        assertEquals("managed mode caches the hash", ConfigStore.common.getString("MANAGE_PASSWORD").length(), 32);
    }

    private int check(String password) {
        // -2 marks that no result arrived, distinct from the 0 and 1 the checks expect.
        final int[] result = {-2};
        new PasswordCheckThread(AppContext.context, password) {
            @Override
            protected void onResult(int r) {
                result[0] = r;
            }
        }.run();
        // Runs any result posted to the main looper before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void inTheSohoEditionTheFamilysOfficeOptionsFindTheOffice() {
        FeatureFlags.edition = "soho";
        Robolectric.setupContentProvider(BrowserProvider.class, AppConfig.bookmarksUri.getAuthority());
        // The state is set to 0 first, so the 2 read afterwards must come from the lookup.
        Browser.checkOffice.setState(0);
        new UpdateCheckThread(null, "https://news.example/").run();
        assertEquals("in office", 2, Browser.checkOffice.getState());
    }
}
