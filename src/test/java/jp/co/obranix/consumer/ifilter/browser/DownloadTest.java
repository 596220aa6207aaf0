/*
 * Calls the WebView's download listener directly and inspects the request it hands to the shadow
 * DownloadManager. A completion broadcast is then faked to see what the browser does next. A
 * successful download starts an ACTION.NOTIFY_DOWNLOAD intent carrying the download id. A failed
 * one, on a device given an ARID and AUTH_STATUS 2, shows download_error_failed in a snackbar once
 * that intent reaches BrowserActivity through newIntent.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.R;

/** A page's download goes to the system's download manager and its end is announced in the browser. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void aDownloadIsSavedUnderItsContentDispositionNameAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("done_first_settings", true).commit();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView page = activity.getTopWindow();
        // The Content-Disposition header uses the filename* form: a charset, two quotes, then a
        // percent-encoded name, so report%202026.pdf must decode to "report 2026.pdf". The mime
        // type given is generic, so the expected application/pdf has to come from the file name.
        shadowOf(page).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/files/get?id=7", "Mozilla/5.0",
                "attachment; filename*=UTF-8''report%202026.pdf", "application/octet-stream", 1234);

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        // Only the end of the destination is checked, since the folder before it depends on the
        // environment.
        assertTrue(request.getDestination().toString(), request.getDestination().toString().endsWith("/report 2026.pdf"));
        assertEquals("application/pdf", request.getMimeType().toString());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The broadcast carries id 0, the id the test expects the shadow to give its first
        // request.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The browser answers the completion broadcast by starting an activity, which the test
        // picks up from the shadow application.
        Intent announced = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION.NOTIFY_DOWNLOAD", announced.getAction());
        assertEquals(0L, announced.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
    }

    @Test
    public void aFailedDownloadShowsItsMessageOnTheBrowserOfAnActivatedDevice() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("done_first_settings", true).commit();
        // ARID and AUTH_STATUS 2 make the device activated, as the test name puts it; the finally
        // block clears common, so neither value reaches other tests.
        ConfigStore.common.putString("ARID", "0123456789abcdef0123456789abcdef");
        ConfigStore.common.putInt("AUTH_STATUS", 2);
        try {
            ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
            shadowOf(browser.get().getTopWindow()).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/files/a.pdf",
                    "Mozilla/5.0", null, "application/pdf", 1234);
            DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
            shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
            ShadowLooper.idleMainLooper();

            // The intent the broadcast handler started is delivered to the running browser through
            // newIntent, and the message appears after the looper runs.
            browser.newIntent(shadowOf(app).getNextStartedActivity());
            ShadowLooper.idleMainLooper();
            // The snackbar's text view is found by the material library's own id.
            TextView message = browser.get().findViewById(com.google.android.material.R.id.snackbar_text);
            assertEquals(app.getString(R.string.download_error_failed), message.getText().toString());
        } finally {
            ConfigStore.common.clear();
        }
    }
}
