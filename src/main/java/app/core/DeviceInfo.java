/*
 * Answers questions about the device from its configuration, system services, SIM and the app's
 * stores. Most methods read AppContext.context, so the Application must have set it first. getUuid
 * creates the device id on first call, and setArid and getUserId share the USER_ID key; the device
 * name is kept in the default shared preferences.
 */
package app.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.preference.PreferenceManager;

import java.util.UUID;

import flags.FeatureFlags;

/**
 * Facts about the device, read from the system and the app's stores.
 */
public class DeviceInfo {
    /** Makes sure the device has its id before the first request. */
    public static void initialize() {
        // Called for its side effect: the first getUuid creates and saves the id, so later reads
        // find it.
        getUuid();
    }

    public static boolean isDarkTheme() {
        // Keeps only the night bits of uiMode, so other UI mode flags don't affect the result.
        return (AppContext.context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isTablet() {
        return isTabletCapable(AppContext.context);
    }

    public static boolean isTabletCapable(Context context) {
        // 600 dp of smallest width is the tablet threshold: a 411 dp phone is not a tablet and an
        // 800 dp one is, whatever the orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeScreen(Activity activity) {
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The >= takes both large and xlarge screens, because the size constants rise with screen
        // size.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** A low-memory device gets the reduced browser chrome. */
    public static boolean isLimitedDevice() {
        ActivityManager am = (ActivityManager) AppContext.context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not limited.
        return am != null && am.isLowRamDevice();
    }

    /** The carrier's older devices, which limit notifications and background work. */
    public static boolean isRestrictedDevice() {
        return FeatureFlags.isLegacyDevice();
    }

    /** Protection of the settings screens is on when the server asked for system protection. */
    public static boolean isProtectionEnabled() {
        // The default 1 means protection stays on unless the store returns another number.
        return ConfigStore.settings.getInt(CommonSettings.useSystemProtectKey, 1) == 1;
    }

    /** Automatic activation is the carrier's: other editions are excluded from it. */
    public static boolean isExcluded() {
        return !FeatureFlags.isCarrierEdition();
    }

    public static boolean useAlternateTheme() {
        return isDarkTheme();
    }

    public static boolean useWrapTheme() {
        return isTablet();
    }

    public static String getDeviceType() {
        return isTablet() ? "tablet" : "phone";
    }

    /** The device's own id, made once and kept in the store. */
    public static synchronized String getUuid() {
        String uuid = ConfigStore.common.getString("UUID");
        // An empty value means there is no id yet; the class lock lets only one caller create and
        // save it.
        if (uuid.isEmpty()) {
            // A random UUID with its four hyphens removed, which is 32 hex digits.
            uuid = UUID.randomUUID().toString().replace("-", "");
            ConfigStore.common.putString("UUID", uuid);
        }
        return uuid;
    }

    public static void setArid(String arid) {
        ConfigStore.common.putString("USER_ID", arid);
    }

    /** The account's user id, set with the ARID at provisioning. */
    public static String getUserId() {
        return ConfigStore.common.getString("USER_ID");
    }

    /** "docomo", "au" or "softbank" from the SIM's operator code; "" for any other. */
    public static String getCarrier() {
        TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service or no SIM operator gives "".
        String op = tm == null ? null : tm.getSimOperator();
        if (op == null) return "";
        if (op.equals("44010")) return "docomo";
        if (op.equals("44020") || op.equals("44000") || op.equals("44021")) return "softbank";
        // Any code beginning 4405 matches here, plus three listed ones; the checks run in order,
        // so a code matched by an earlier branch never reaches this one.
        if (op.startsWith("4405") || op.equals("44070") || op.equals("44007") || op.equals("44008")) return "au";
        return "";
    }

    public static String getIccid(Context context) {
        // A missing service or a null serial gives "", and so does a SecurityException when the
        // app lacks the phone permission.
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String iccid = tm == null ? null : tm.getSimSerialNumber();
            return iccid == null ? "" : iccid;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm == null ? null : tm.getLine1Number();
            return number == null ? "" : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** The name the user or the provisioning gave; the model name until then. */
    public static String getDeviceName(Context context) {
        // Build.MODEL is returned until setDeviceName saves a name under devicename.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("devicename", Build.MODEL);
    }

    public static void setDeviceName(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("devicename", name).apply();
    }

    /** The settings screens are offered on devices that have a Wi-Fi feature. */
    public static boolean isSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI);
    }
}
