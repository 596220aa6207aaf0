/*
 * Shows user-facing messages as toasts, snackbars and status-bar notifications. Most show methods
 * fill a NotificationParams and pass it to publish, which builds a NotificationCompat
 * notification, posts it under the params' id and returns it. Notifications that share an id
 * replace one another, and the cancel methods remove by those same ids. Toast methods post to the
 * main looper, and from Android 10 on showToastDuration shows a short-lived notification instead
 * of a toast. On Android 8 and later, createNotificationChannels must run before the channels
 * named here are used, and nearly every method needs AppContext.context to be set.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.ExactAlarmUnblockActivity;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.ars3client.StrictTimeManager;
import jp.co.obranix.consumer.ifilter.blocker.ForceAddDeviceAdminActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;

import app.core.AppContext;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import notification.NotificationTargetActivity;

/**
 * 通知メッセージ (Toast, Snackbar, ステータスバーメッセージ) を表示する。
 */
public class Notifications {

    /**
     * Fixed ids besides these are 1001 for the ARID status, which equals NOTIFICATION_ID + 1 and
     * is the id cancelUsageNotification removes, and 1006 for intent notices.
     */
    private static final int NOTIFICATION_ID = 1000;
    private static final int IMPORTANT_NOTIFICATION_ID = 1005;
    private static final int OSS_NOTIFICATION_ID = 1007;
    private static final int NOTICE_NOTIFICATION_ID = 1008;
    private static final int EXACT_ALARM_NOTIFICATION_ID = 1009;
    private static final int DEVICE_ADMIN_NOTIFICATION_ID = 1010;

    /** 画面下に表示される Toast メッセージを表示します。 */
    public static void showToastRes(final int res) {
        // With duration 0, on Android 10 and later the replacement notification appears after 500
        // ms and is cancelled at 5500 ms.
        showToastDuration(AppContext.context.getString(res), 0);
    }

    /** 画面下に表示される Toast メッセージを表示します。 */
    public static void showToast(final CharSequence text) {
        showToastDuration(text, 0);
    }

    /** Toast メッセージを表示します。Android 10 以降では代わりに重要な通知で表示します。 */
    public static void showToastDuration(final CharSequence text, final int duration) {
        // From Android 10 (Q) a heads-up notification replaces the toast. Below that, showToastNow
        // shows a LENGTH_LONG toast and duration plays no part.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final NotificationParams params = new NotificationParams();
            params.text = text;
            // The same ID as showImportantNotification, so this replaces or is replaced by
            // that notification.
            params.id = IMPORTANT_NOTIFICATION_ID;
            params.ongoing = true;
            params.priority = Notification.PRIORITY_HIGH;
            params.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            params.channelId = "channel_important_notices";
            // useRemoteViews makes publish draw only the text, through the toast_notification
            // layout, instead of the standard title and text.
            params.useRemoteViews = true;

            // 少し待ってから表示し、5秒後に消す
            final Handler h = new Handler(Looper.getMainLooper());
            // duration only delays both steps, so the notification always stays about 5 s: with
            // duration 1000 it appears at 1500 ms and is cancelled at 6500 ms.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    publish(params);
                }
            }, duration + 500);
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This cancels by IMPORTANT_NOTIFICATION_ID, so a notification from
                    // showImportantNotification posted during that window is removed too.
                    cancelImportantNotification();
                }
            }, duration + 5500);
        } else
            showToastNow(text);
    }

    public static void openAutoBlockPage(int categoryNo){
        // Does nothing when no context has been set yet. FLAG_ACTIVITY_NEW_TASK lets the start be
        // made from a context that is not an activity.
        if (AppContext.context == null) return;
        Intent i = new Intent(AppContext.context, BrowserActivity.class);
        i.setAction("ACTION_INTENT.AUTO_BLOCK_PAGE");
        i.putExtra("INTENT_DATA_CATEGORY_NO", categoryNo);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.context.startActivity(i);
    }

    /** 重要な通知チャンネルで通知を表示します。 */
    public static void showIntentNotice(final CharSequence title, final CharSequence message) {
        final NotificationParams p = new NotificationParams();
        p.title = title;
        p.text = message;
        // No other method here posts or cancels id 1006, so repeated calls replace only each
        // other.
        p.id = 1006;
        p.priority = Notification.PRIORITY_HIGH;
        p.channelId = "channel_important_notices";

        final Intent intent = new Intent(AppContext.context, NotificationTargetActivity.class);
        // Tap and full-screen launch both open NotificationTargetActivity. Request code 0 with an
        // equal intent makes each call get the same PendingIntent back.
        p.contentIntent = PendingIntent.getActivity(AppContext.context,  0, intent, PendingIntent.FLAG_IMMUTABLE);
        p.fullScreenIntent = p.contentIntent;

        // Only the expanded view adds call_notice_suffix; the collapsed text is the bare message.
        p.style = new NotificationCompat.BigTextStyle()
                .bigText(message + AppUtil.getResourceString(R.string.call_notice_suffix));

        publish(p);
    }

    /** ID 1008 の通知を表示します。 */
    public static void showNoticeNotification() {
        final NotificationParams p = new NotificationParams();
        p.title = AppContext.context.getString(R.string.notice_notification_title);
        p.text = AppUtil.getResourceString(R.string.notice_notification_text);
        p.id = NOTICE_NOTIFICATION_ID;
        p.priority = Notification.PRIORITY_HIGH;
        p.channelId = "channel_important_notices";

        // The expanded view repeats the text in full, so a long notice is not cut to a single
        // line.
        p.style = new NotificationCompat.BigTextStyle()
                .bigText(p.text);

        publish(p);
    }

    /** ID 1008 の通知をキャンセルします。 */
    public static void cancelNoticeNotification() {
        final NotificationManager nm = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTICE_NOTIFICATION_ID);
    }

    /** デバイス管理者の通知をキャンセルします。 */
    public static void cancelDeviceAdminNotification() {
        final NotificationManager nm = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(DEVICE_ADMIN_NOTIFICATION_ID);
    }

    /** 認証状態の通知をキャンセルします。 */
    private static void cancelUsageNotification() {
        final NotificationManager nm = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels id 1001, the id showAridNotification posts under, so each
        // buildStatusNotification run clears the ARID status.
        nm.cancel(getBaseNotificationId() + 1);
    }

    /** Exact Alarm の通知をキャンセルします。 */
    public static void cancelExactAlarmNotification() {
        final NotificationManager nm = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(EXACT_ALARM_NOTIFICATION_ID);
    }

    /** 「重要な通知」の通知をキャンセルします。*/
    @TargetApi(Build.VERSION_CODES.Q)
    public static void cancelImportantNotification() {
        final NotificationManager nm = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(IMPORTANT_NOTIFICATION_ID);
    }

    /** アプリで使用する通知チャンネルを一括して追加します。*/
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context ctx) {
        final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // With the important-only flag a single high-importance channel is made, the one
        // NotificationParams then uses by default. Otherwise three or four channels are made, and
        // channel_monitoring only when monitoring is enabled.
        if (FeatureFlags.isImportantChannelOnly()) {
            // In this mode the important channel is labelled with the channel_notices string; in
            // the other branch it is labelled with channel_important.
            nm.createNotificationChannel(new NotificationChannel("channel_important_notices",
                    ctx.getString(R.string.channel_notices), NotificationManager.IMPORTANCE_HIGH));
        } else {
            nm.createNotificationChannel(new NotificationChannel("channel_in_use",
                    ctx.getString(R.string.channel_in_use), NotificationManager.IMPORTANCE_MIN));
            if(FeatureFlags.hasMonitoring()) {
                nm.createNotificationChannel(new NotificationChannel("channel_monitoring",
                        ctx.getString(R.string.channel_monitoring), NotificationManager.IMPORTANCE_LOW));
         }
            nm.createNotificationChannel(new NotificationChannel("channel_notices",
                    ctx.getString(R.string.channel_notices), NotificationManager.IMPORTANCE_LOW));

            nm.createNotificationChannel(new NotificationChannel("channel_important_notices",
                    ctx.getString(R.string.channel_important), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public static void showDeviceAdminNotification() {
        final NotificationParams p = new NotificationParams();
        p.title = AppContext.context.getString(R.string.device_admin_notification_title);
        p.text = AppContext.context.getString(R.string.device_admin_notification_text);
        p.id = DEVICE_ADMIN_NOTIFICATION_ID;
        p.channelId = "channel_important_notices";

        // Tap and full-screen launch both open ForceAddDeviceAdminActivity. CLEAR_TOP brings an
        // existing instance forward instead of stacking another, and NO_ANIMATION skips the
        // transition.
        Intent actionIntent = new Intent(AppContext.context, ForceAddDeviceAdminActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Priority is set to HIGH below, so publish passes true as the high-priority flag with
        // this full-screen intent.
        p.fullScreenIntent = p.contentIntent = PendingIntent.getActivity(AppContext.context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
        p.priority = Notification.PRIORITY_HIGH;
        p.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        publish(p);
    }

    public static CharSequence getAuthStatusText() {
        // Maps the stored AUTH_STATUS to a resource id for getText. Status 0 picks between two ids
        // by hasLicensePeriod. Statuses 2, 4 and 5 each have one, and 5 shares the id that 0 gets
        // without a license period. Any other value falls to the default id.
        final int status = ConfigStore.instance.getInt("AUTH_STATUS");
        int rid;
        switch (status) {
            case 0:
                rid = FeatureFlags.hasLicensePeriod()? 2131886149 : 2131886151;
                break;
            case 2:
                rid = 2131886152;
                break;
            case 4:
                rid = 2131886150;
                break;
            case 5:
                rid = 2131886151;
                break;
            default:
                rid = 2131886641;
        }
        return AppContext.context.getText(rid);
    }

    /** 認証状態を通知します。ARID が未設定の場合は通知しません。 */
    public static void showAridNotification() {
        if (FeatureFlags.hasMonitoring()) return;

        // An empty ARID posts nothing. Otherwise the status text goes out under id 1001 at high
        // priority and public visibility.
        if (ConfigStore.instance.getString("ARID").length() > 0) {
            final NotificationParams p = new NotificationParams();
            p.title = AppContext.context.getText(R.string.notification_title);
            p.text = getAuthStatusText();
            p.id = 1001;
            p.priority = Notification.PRIORITY_HIGH;
            p.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            publish(p);
        }
    }

    /** アプリの実行通知を生成します。*/
    public static Notification buildStatusNotification() {
        // Builds and posts the persistent status notification and returns it. Remaining license
        // days, counted from StrictTimeManager's time, choose the text, the priority and whether a
        // tap opens the license page. With monitoring active, a monitoring notification is posted
        // under the same id instead.
        final long currentTime = StrictTimeManager.getCurrentTime();
        CharSequence text = AppContext.context.getText(2131886497);
        boolean urgent = false;
        boolean highPriority = false;
        // 残り日数に応じて重要度やテキストを可変にします
        final int days = AppUtil.getRemainingDays(currentTime);
        // Negative days skip this block, leaving the default text, no license link, minimum
        // priority and secret visibility.
        if (FeatureFlags.hasLicensePeriod() && days >= 0) {
            if (FeatureFlags.hasTemporaryUnblock()) {
                // With temporary unblock, 0 days gives the final-day text and 1 to 7 days the
                // count text, both urgent. After that, release mode shows its own non-urgent text,
                // and otherwise 8 to 60 days show the count. For example, 30 days gives urgent
                // count text outside release mode but release text with no link in it.
                if (days <= 7) {
                    urgent = true;
                    if (days != 0)
                        text = AppContext.context.getString(2131886496, days);
                    else
                        text = AppContext.context.getText(2131886498);
                } else if (AppContext.releaseMode != 0) {
                    text = AppContext.context.getText(2131886499);
                } else if (days <= 60) {
                    urgent = true;
                    text = AppContext.context.getString(2131886496, days);
                }
            }
            else {
                // Without temporary unblock, 0 days and 1 to 60 days are urgent; more than 60
                // keeps the default text.
                if (days != 0) {
                    if (days <= 60) {
                        urgent = true;
                        text = AppContext.context.getString(2131886496, days);
                    }
                } else {
                    urgent = true;
                    text = AppContext.context.getText(2131886498);
                }
            }
            // High priority depends only on days below 31, apart from urgency. For example, 45
            // days is urgent but stays at minimum priority, while 20 days is both.
            if (days < 31) {
                highPriority = true;
            }
        }

        PendingIntent licensePi = null;
        // Urgent states make a tap open BrowserActivity with the license action. Otherwise
        // contentIntent stays null and publish falls back to opening the app.
        if (urgent) {
            Intent i = new Intent(AppContext.context, BrowserActivity.class);
            i.setAction("ACTION_INTENT.LICENSE");
            licensePi = PendingIntent.getActivity(AppContext.context,  0, i, PendingIntent.FLAG_IMMUTABLE);
        }

        // Runs before either return, so the ARID notification on id 1001 is gone whichever
        // notification gets posted.
        cancelUsageNotification();

        // buildMonitoringParams runs even when monitoring is off, but its result is used only with
        // the flag on. In that case the license text and link computed above are not shown.
        NotificationParams p2 = buildMonitoringParams();
        if(FeatureFlags.hasMonitoring() && p2 != null) {
            return publish(p2);
        }


        final NotificationParams p = new NotificationParams();
        p.title = AppContext.context.getText(R.string.notification_title);
        p.text = text;
        p.id = NOTIFICATION_ID;
        // Fewer than 31 days makes it public and high priority; otherwise it is minimum priority
        // with secret visibility, hidden on a secure lock screen.
        p.priority = (highPriority)? Notification.PRIORITY_HIGH : Notification.PRIORITY_MIN;
        p.visibility = (highPriority)? NotificationCompat.VISIBILITY_PUBLIC : NotificationCompat.VISIBILITY_SECRET;
        p.contentIntent = licensePi;
        p.autoCancel = true;
        p.color = NotificationParams.colorBlue;
        // The action opens TemporaryUnblockActivity. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent for it, and the label switches with release mode.
        if(FeatureFlags.hasTemporaryUnblock()) {
            Intent i = new Intent(AppContext.context, TemporaryUnblockActivity.class);
            PendingIntent pi = PendingIntent.getActivity(AppContext.context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            final int resId = (AppContext.releaseMode != 0) ? R.string.status_action_release_mode : R.string.status_action_release;
            p.action = new NotificationCompat.Action(0, AppContext.context.getText(resId), pi);
        }
        else if(FeatureFlags.hasMonitoring()) {
            // Reached only when monitoring is on, temporary unblock is off and
            // buildMonitoringParams returned null.
            p.channelId = "channel_in_use";
        }
        return publish(p);
    }


    public static int getBaseNotificationId() {
        // Other ids derive from this one: +1 is cancelled as the usage notification, +2 carries
        // warnings and +3 general notices.
        return NOTIFICATION_ID;
    }


    /** Exact Alarm (SCHEDULE_EXACT_ALARM) の許可を求める通知を表示します。 */
    public static void showExactAlarmNotification() {
        final NotificationParams p = new NotificationParams();
        p.title = AppContext.context.getString(R.string.exact_alarm_notification_title);
        p.text = AppContext.context.getString(R.string.exact_alarm_notification_text);
        p.id = EXACT_ALARM_NOTIFICATION_ID;
        p.priority = Notification.PRIORITY_HIGH;
        p.visibility = NotificationCompat.VISIBILITY_PUBLIC;

        Intent actionIntent = null;
        // With temporary unblock, the intent opens ExactAlarmUnblockActivity. With monitoring, it
        // opens the system exact-alarm permission screen for this package. With neither flag, no
        // intent is set, so publish falls back to launching the app, and the NotificationParams
        // default channel stays.
        if (FeatureFlags.hasTemporaryUnblock()) {
            p.channelId = "channel_important_notices";
            actionIntent = new Intent(AppContext.context, ExactAlarmUnblockActivity.class);
        } else if(FeatureFlags.hasMonitoring()) {
            p.channelId = "channel_important_notices";
            p.style = new NotificationCompat.BigTextStyle()
                    .bigText(p.text);
            actionIntent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
            actionIntent.setData(Uri.parse("package:jp.co.obranix.consumer.ifilter"));
            // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
            actionIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        if (actionIntent != null)
            p.fullScreenIntent = p.contentIntent = PendingIntent.getActivity(AppContext.context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
        publish(p);
    }



    private static NotificationParams buildMonitoringParams() {
        // Returns params for the monitoring notification only when monitoring is available and at
        // least one item is active, else null. Web uses its preference alone, and telephone also
        // needs READ_PHONE_STATE granted. Exact-alarm monitoring needs canScheduleExactAlarms from
        // Android 12 on, but no such check below it.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
        final AlarmManager alarmManager = (AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE);
        boolean monitoringWeb = sp.getBoolean("monitoring_web", false);
        boolean monitoringTel = sp.getBoolean("monitoring_tel", false);
        if (monitoringTel) {
            monitoringTel = Permissions.hasPermission(Manifest.permission.READ_PHONE_STATE);
        }

        boolean monitoringExactAlarm = AppUtil.isExactAlarmMonitoring()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms());

        if(AppUtil.isMonitoringAvailable() && (monitoringWeb || monitoringTel || monitoringExactAlarm)) {
            // いずれかの見守りが設定されている場合
            final NotificationParams p = new NotificationParams();

            // The separator is added only between items. For example, web and exact alarm give the
            // web label, separator, exact-alarm label, then the suffix.
            StringBuilder text = new StringBuilder();
            String separator = AppContext.context.getString(R.string.monitoring_label_separator);
            // 見守り表示
            if (monitoringWeb) {
                text.append(AppContext.context.getString(R.string.monitoring_label_web));
            }
            if (monitoringTel) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(AppContext.context.getString(R.string.monitoring_label_tel));
            }
            if (monitoringExactAlarm) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(AppContext.context.getString(R.string.monitoring_label_exact_alarm));
                    }
            text.append(AppContext.context.getString(R.string.monitoring_text_suffix));
            p.title = AppContext.context.getText(R.string.monitoring_title);
            p.text = text;
            // Same id as the status notification, so buildStatusNotification's monitoring and
            // non-monitoring forms replace each other.
            p.id = NOTIFICATION_ID;
            p.visibility = NotificationCompat.VISIBILITY_PUBLIC;
            p.autoCancel = true;
            p.color = NotificationParams.colorBlue;
            p.priority = Notification.PRIORITY_HIGH;
            p.channelId = "channel_monitoring";
            return p;
        }
        return null;
    }

    /**
     * 通知を表示します。
     * @return 通知
     */
    private static Notification publish(final NotificationParams p) {
        // Builds from p, posts under p.id and returns the built notification. A null contentIntent
        // is filled in on p itself with a launch of BrowserActivity's main action.
        final Notification n;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContext.context, p.channelId);

        builder.setSmallIcon(p.smallIcon);
        builder.setContentTitle(p.title);
        if (p.contentIntent == null) {
            // デフォルトでアプリの起動
            Intent intent = new Intent(AppContext.context, BrowserActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            p.contentIntent = PendingIntent.getActivity(AppContext.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        builder.setContentIntent(p.contentIntent);
        if (p.fullScreenIntent != null) {
            // The full-screen intent is flagged high priority only when p.priority is
            // PRIORITY_HIGH or above.
            builder.setFullScreenIntent(p.fullScreenIntent, p.priority >= Notification.PRIORITY_HIGH);
        }
        if (p.useRemoteViews) {
            // Only the text is placed in the custom layout, and the same view serves the
            // collapsed, expanded and heads-up forms.
            android.widget.RemoteViews view = new android.widget.RemoteViews("jp.co.obranix.consumer.ifilter", R.layout.toast_notification);
            view.setTextViewText(R.id.toast_text, p.text);
            builder.setCustomContentView(view);
            builder.setCustomBigContentView(view);
            builder.setCustomHeadsUpContentView(view);
        } else {
            builder.setContentText(p.text);
        }
        builder.setTicker(p.text);

        builder.setAutoCancel(p.autoCancel);
        // The accent color is left unset on devices DeviceInfo reports as restricted.
        if (!DeviceInfo.isRestrictedDevice()) {
            builder.setColor(p.color);
        }
        builder.setPriority(p.priority);
        builder.setVisibility(p.visibility);
        builder.setOngoing(p.ongoing);
        if (p.action != null) {
            builder.addAction(p.action);
        }
        if (p.style != null) {
            builder.setStyle(p.style);
        }
        final NotificationManager nm = (NotificationManager) AppContext.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built before notify so the same Notification object can be returned to callers such as
        // buildStatusNotification.
        n = builder.build();
        nm.notify(p.id, n);
        return n;
    }

    /** 変更やブロックなどの警告メッセージを表示します。 */
    public static void showWarning(CharSequence title, CharSequence text) {
        NotificationParams p = new NotificationParams();
        p.title = title;
        p.text = text;
        // NOTIFICATION_ID + 2 gives 1002, so each warning replaces the previous one.
        p.id = NOTIFICATION_ID + WARNING_ID_OFFSET;
        p.priority = Notification.PRIORITY_LOW;
        publish(p);
    }

    private static final int WARNING_ID_OFFSET = 2;


    /**
     * （重要な通知用）タップ時の動作付きの通知を表示します。
     * @param title 通知タイトル
     * @param text 通知文字列
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void showImportantNotification(final CharSequence title, final CharSequence text, PendingIntent pi) {
        // Shares id 1005 with showToastDuration's notification, so the two overwrite each other,
        // and ongoing keeps it from being swiped away. A null pi leaves no full-screen intent, and
        // publish supplies the app launch for taps.
        NotificationParams p = new NotificationParams();
        p.title = title;
        p.text = text;
        p.id = IMPORTANT_NOTIFICATION_ID;
        p.ongoing = true;
        p.priority = Notification.PRIORITY_HIGH;
        p.visibility = NotificationCompat.VISIBILITY_PUBLIC;
        p.contentIntent = pi;
        p.fullScreenIntent = pi;
        p.channelId = "channel_important_notices";
        publish(p);
    }

    /** 有効化中のみ、ブラウザ画面に Snackbar を表示させます。 */
    public static void showSnackbar(int resource, int duration) {
        // Sends the request by starting BrowserActivity with the resource and duration as extras.
        // FLAG_ACTIVITY_NEW_TASK lets this come from a context that is not an activity.
        if (!AppUtil.isActivated()) return;
        AppContext.context.startActivity(new Intent(AppContext.context, BrowserActivity.class)
                        .setAction("ACTION.SHOW_SNACKBAR")
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("RES", resource)
                        .putExtra("DURATION", duration));
    }

    /** gp.html を開く通知を表示します。 */
    public static void showLicenseNotification() {
        // Opens a fixed page in BrowserActivity through ACTION_VIEW. The same PendingIntent serves
        // the tap and the full-screen launch of id 1007.
        Intent intent = new Intent(AppContext.context, BrowserActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://vendor.example//smph_sbm/gp.html"));
        PendingIntent pi = PendingIntent.getActivity(AppContext.context,  0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationParams p = new NotificationParams();
        p.title = AppContext.context.getText(R.string.notification_title);
        p.text = AppContext.context.getText(R.string.license_notification_text);
        p.id = OSS_NOTIFICATION_ID;
        p.fullScreenIntent = pi;
        p.priority = Notification.PRIORITY_HIGH;
        p.contentIntent = pi;
        publish(p);
    }

    /** 汎用の通知を表示します。 */
    public static void showNotification(final CharSequence title, final CharSequence text, boolean immediate) {
        PendingIntent pi = null;
        // A launch intent is built only for immediate calls below Android 8. Elsewhere pi stays
        // null, so no full-screen intent is set and publish supplies the app launch for taps.
        if (immediate && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(AppContext.context, BrowserActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            pi = PendingIntent.getActivity(AppContext.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationParams p = new NotificationParams();
        p.title = title;
        p.text = text;
        p.id = NOTIFICATION_ID + NOTICE_ID_OFFSET;
        p.priority = Notification.PRIORITY_HIGH;
        p.contentIntent = pi;
        p.fullScreenIntent = pi;
        // Immediate notices move to the important channel only under the temporary-unblock or
        // monitoring flags; otherwise the NotificationParams default channel stays.
        if(FeatureFlags.hasTemporaryUnblock() || FeatureFlags.hasMonitoring()) {
            if(immediate) {
                p.channelId = "channel_important_notices";
            }
        }
        publish(p);
        // The repost uses the same id 1003 without a full-screen intent, so after 5 s it replaces
        // the first with a plain high-priority notification.
        if (immediate && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // 5秒経ったらもう一度表示
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationParams p = new NotificationParams();
                    p.title = title;
                    p.text = text;
                    p.id = NOTIFICATION_ID + NOTICE_ID_OFFSET;
                    p.priority = Notification.PRIORITY_HIGH;
                    publish(p);
                }
            }, 5000);
        }
    }

    private static final int NOTICE_ID_OFFSET = 3;


    /** メインスレッドで Toast を表示します。*/
    public static void showToastResNow(final int res) {
        // Posting to the main looper lets this be called from any thread; the Toast is then made
        // on the main thread.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.context, res, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** メインスレッドで Toast を表示します。*/
    public static void showToastNow(final CharSequence text) {
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** 一定時間後にToastを表示します。 */
    public static void showToastDelayed(final CharSequence text, final boolean longDuration, final long delayMillis) {
        Handler h = new Handler(Looper.getMainLooper());
        // Unlike showToastDuration, this always shows a real Toast, whatever the Android version.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.context, text, longDuration? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        }, delayMillis);
    }
}
