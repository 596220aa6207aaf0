package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** A page's download goes to the system's download manager and its end is announced in the browser. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void aDownloadIsSavedUnderItsContentDispositionNameAndAnnounced() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("done_first_settings", true).commit();
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        WebView page = activity.getTopWindow();
        shadowOf(page).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/files/get?id=7", "Mozilla/5.0",
                "attachment; filename*=UTF-8''report%202026.pdf", "application/octet-stream", 1234);

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertTrue(request.getDestination().toString(), request.getDestination().toString().endsWith("/report 2026.pdf"));
        assertEquals("application/pdf", request.getMimeType().toString());

        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent announced = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION.NOTIFY_DOWNLOAD", announced.getAction());
        assertEquals(0L, announced.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
    }
}
