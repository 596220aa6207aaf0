/*
 * Decides whether to launch the forced device-admin dialog from an activity, and returns true only
 * when it has started one. The checks run in a fixed order: television UI mode, then an already
 * active admin component, then device support plus a stored setting. A true result tells the
 * caller that a result for request code 6 is now pending.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import jp.co.obranix.consumer.ifilter.blocker.AdminReceiver;
import jp.co.obranix.consumer.ifilter.blocker.ForceDialogActivity;

import app.core.CommonSettings;

public class AdminLockHelper {
    public static boolean showForceDialog(Activity activity) {
        final UiModeManager uiManager = (UiModeManager)activity.getSystemService(Context.UI_MODE_SERVICE);
        int modeType = uiManager.getCurrentModeType();
        // Television-mode devices return false before any device-policy lookup is made.
        if (modeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return false;
        }

        final DevicePolicyManager dpManager = (DevicePolicyManager)activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName name = new ComponentName(activity, AdminReceiver.class);
        // An AdminReceiver that is already an active device admin also returns false.
        if (dpManager.isAdminActive(name)) {
            return false;
        }

        // Both conditions must hold, and the stored setting must equal exactly 1.
        if (AppUtil.isSupportedDevice() && app.core.ConfigStore.instance.getInt(CommonSettings.useDeviceAdminKey) == 1) {
            Intent intent = new Intent(activity, ForceDialogActivity.class);
            intent.putExtra("request_code", 1);
            activity.startActivityForResult(intent, 6);
            return true;
        }

        return false;
    }
}
