/*
 * Reacts to changes in this app's device-administrator status. When the user asks to disable it, a
 * resource message is returned for the system to show. On disable and on enable, BrowserHelper is
 * told the new state: 1 for disabled, 2 for enabled. On API 34 and later the resident service is
 * then refreshed with updateService(context, 0), right away after enabling and two seconds after
 * disabling.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.CommonUtil;
import helper.BrowserHelper;

// DeviceAdminReceiver
public final class AdminReceiver extends DeviceAdminReceiver {
    /**
     * Companion has only a private constructor, so this shared instance is the only one that can
     * exist.
     */
    public static final Companion Companion = new Companion();

    private static void restartService(Context context) {
        // 常駐サービスを更新
        ResidentService.updateService(context, 0);
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return CommonUtil.getResourceString(R.string.device_admin_disable_message);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);

        BrowserHelper.notifyAdminStateChanged(context, 1);
        // Android 14以降は2秒後に常駐サービスを更新する
        if (Build.VERSION.SDK_INT >= 34) {
            // The Handler is bound to the main looper, so restartService runs on the main thread
            // about 2000 ms later, using the context the receiver was given.
            new Handler(Looper.getMainLooper()).postDelayed(() -> restartService(context), 2000);
        }
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);

        BrowserHelper.notifyAdminStateChanged(context, 2);
        if (Build.VERSION.SDK_INT >= 34) {
            // 常駐サービスを更新
            ResidentService.updateService(context, 0);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
