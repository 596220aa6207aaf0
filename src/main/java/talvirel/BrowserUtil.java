/*
 * Finds the packages the device would use by default for home, web links and dialling by resolving
 * a matching intent with MATCH_DEFAULT_ONLY. getDefaultDialer asks the telecom service first, and
 * getExemptPackages wraps the dialer in a list for the app watcher.
 */
package talvirel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;

import java.util.ArrayList;

/**
 * The device's default apps, as package names.
 */
public final class BrowserUtil {
    private BrowserUtil() {}

    /** Package of the default handler of the intent; null when none is set (the chooser would show). */
    private static String getDefaultPackage(Context context, Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A resolve to the "android" package is the system's own resolver rather than an app, so
        // it counts as no default, just like no match.
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) return null;
        return info.activityInfo.packageName;
    }

    /** Packages the app watcher never blocks beyond its own list: the default dialer; null when there is none. */
    public static ArrayList<String> getExemptPackages(Context context) {
        String dialer = getDefaultDialer(context);
        // Null rather than an empty list when no dialer is found, so callers must check for null.
        if (dialer == null) return null;
        ArrayList<String> packages = new ArrayList<>();
        packages.add(dialer);
        return packages;
    }

    /** The default home app; null when none is set. */
    public static String getLauncherPackage(Context context) {
        return getDefaultPackage(context, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which is the false case.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The default browser; null when none is set. */
    public static String getDefaultBrowser(Context context) {
        return getDefaultPackage(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE));
    }

    /** The default dialer app; null when none is set. */
    public static String getDefaultDialer(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // From API 23 the telecom service names the default dialer directly. When it names
            // none, resolving ACTION_DIAL is the fallback, as on older versions.
            if (tm != null && tm.getDefaultDialerPackage() != null) return tm.getDefaultDialerPackage();
        }
        return getDefaultPackage(context, new Intent(Intent.ACTION_DIAL));
    }
}
