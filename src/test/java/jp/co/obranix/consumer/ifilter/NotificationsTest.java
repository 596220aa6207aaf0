package jp.co.obranix.consumer.ifilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import stubs.ars.ArsStubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Test
    public void theAppRegistersItsChannelsAndANoticeLandsOnItsChannel() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // No test code creates these channels, so they must come from the application's own
        // start-up.
        assertNotNull(nm.getNotificationChannel("channel_in_use"));
        assertNotNull(nm.getNotificationChannel("channel_monitoring"));
        Notifications.showIntentNotice("Call blocked", "0120-000-000");
        Notification n = shadowOf(nm).getNotification(1006);
        assertEquals("channel_important_notices", n.getChannelId());
        // Importance is read from the channel, because on current Android the channel, not the
        // notification, sets it.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.getChannelId()).getImportance());
    }

    /** The stand-in sells no licence: its period ended the day before the sign-up. */
    @Test
    public void theStatusShowsTheLicenceTheServerAnsweredHasExpiredAndATapLeadsToItsPurchase() throws Exception {
        ArsTestSupport.resetState();
        ArsStubServer server = ArsStubServer.start(0);
        try {
            ArsTestSupport.provision(server, "parent-pass");
            Notification n = Notifications.buildStatusNotification();
            assertFalse(AppUtil.hasLicense());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.status_expired),
                    n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The shadow exposes the Intent the PendingIntent was built from, which the public API
            // does not.
            assertEquals("ACTION_INTENT.LICENSE", shadowOf(n.contentIntent).getSavedIntent().getAction());
        } finally {
            server.stop();
            ArsTestSupport.resetState();
        }
    }
}
