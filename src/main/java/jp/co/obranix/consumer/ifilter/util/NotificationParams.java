/*
 * Mutable bag of settings that Notifications fills in and hands to its publish method. The
 * defaults give a private, non-ongoing, default-priority notification in green, with no
 * auto-cancel, on the channel FeatureFlags selects.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;

class NotificationParams {
    /**
     * Both colors have alpha 0 and differ only in their RGB parts.
     */
    static final int colorBlue = Color.argb(0, 0, 0x77, 0xCC); // DARK BLUE
    static final int colorGreen = Color.argb(0, 0x07, 0x82, 0x5D); // GREEN

    CharSequence title;
    CharSequence text;
    int id;
    boolean autoCancel = false;
    boolean ongoing = false;
    int priority = Notification.PRIORITY_DEFAULT;
    int visibility = NotificationCompat.VISIBILITY_PRIVATE;
    int smallIcon = R.drawable.notification_small_icon;
    int color = colorGreen;
    PendingIntent contentIntent;
    NotificationCompat.Action action;
    NotificationCompat.Style style;
    PendingIntent fullScreenIntent;
    boolean useRemoteViews = false;
    String channelId;

    NotificationParams() {
        // Channel choice happens per instance at construction, so a caller that assigns channelId
        // afterwards overrides it.
        channelId = (FeatureFlags.isImportantChannelOnly())? "channel_important_notices" : "channel_notices";
    }
}
