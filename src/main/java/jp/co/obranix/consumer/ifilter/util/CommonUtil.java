/*
 * Small helpers for the blocker screens. Resource text and network state are passed on to AppUtil,
 * the phone and brand checks read the package manager and FeatureFlags, and getDisplayMode scans
 * the display manager for a second display that is on.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.core.AppContext;
import flags.FeatureFlags;

/**
 * Helpers of the blocker screens.
 */
public final class CommonUtil {
    private CommonUtil() {}

    public static String getResourceString(int resId) {
        return AppUtil.getString(resId);
    }

    public static boolean isPhoneFeatureEnabled() {
        return AppContext.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isNetworkConnected(Context context) {
        return AppUtil.isNetworkAvailable(context);
    }

    public static boolean isNetworkReady(Context context) {
        return AppUtil.isNetworkAvailable(context);
    }

    /** The partner brand shows its own block screen. */
    public static boolean isSpecialBrand() {
        return FeatureFlags.isPartnerVariant();
    }

    /** 1 while a sub-display is on beside the main one, else 0. */
    public static int getDisplayMode() {
        DisplayManager dm = (DisplayManager) AppContext.context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : dm.getDisplays()) {
            // The first non-default display in STATE_ON gives 1 at once. An off or dozing
            // secondary display, or the main display alone, gives 0.
            if (display.getDisplayId() != Display.DEFAULT_DISPLAY && display.getState() == Display.STATE_ON) return 1;
        }
        return 0;
    }
}
