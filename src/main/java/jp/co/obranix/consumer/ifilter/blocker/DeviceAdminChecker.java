/*
 * Answers, for each foreground activity, whether the device-admin policy needs an action.
 * evaluateAdminState() combines the policy key, the current activation from getState() and whether
 * the screen is one of ADMIN_ACTIVITIES. The admin component is this app's AdminReceiver, built
 * once in the constructor.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import app.core.CommonSettings;
import app.core.ConfigStore;

/**
 * Device-admin guard. While the policy requires device admin (useDeviceAdminKey 1), every screen
 * but this app's and the device-admin screens asks for activation until it is active, and once it
 * is active the device-admin screens, where it could be turned off, send the user home.
 */
public class DeviceAdminChecker {
    /** The system's device-admin screens; AppWatcher lets them through the settings redirect. */
    public static final Collection<String> ADMIN_ACTIVITIES = Collections.unmodifiableList(Arrays.asList(
            "com.android.settings.DeviceAdminAdd",
            "com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd",
            "com.android.settings.DeviceAdminSettings",
            "com.android.settings.Settings$DeviceAdminSettingsActivity"));

    private final Context context;
    private final ComponentName admin;

    public DeviceAdminChecker(Context context) {
        this.context = context;
        admin = new ComponentName(context, AdminReceiver.class);
    }

    /** 1 not active (needs setting), 2 active. */
    public int getState() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing DevicePolicyManager counts as not active.
        return dpm != null && dpm.isAdminActive(admin) ? 2 : 1;
    }

    private static boolean isRequired() {
        return ConfigStore.settings.getInt(CommonSettings.useDeviceAdminKey, 0) == 1;
    }

    /** 1 ask for activation, 2 go home, 0 nothing to do. */
    public int evaluateAdminState(String packageName, String className) {
        if (!isRequired()) return 0;
        boolean adminScreen = ADMIN_ACTIVITIES.contains(className);
        // Example: with the policy on and admin active, DeviceAdminSettings in front gives 2 and
        // any other screen gives 0.
        if (getState() == 2) return adminScreen ? 2 : 0;
        // When admin is not active, the admin screens and this app's own screens give 0 so the
        // user can reach activation; every other screen gives 1.
        return adminScreen || context.getPackageName().equals(packageName) ? 0 : 1;
    }

    /** Legacy builds: true when activation must be asked for. */
    public boolean needsAdminActivation(String packageName, String className) {
        // Result 2 counts as false here.
        return evaluateAdminState(packageName, className) == 1;
    }
}
