/*
 * Tracks whether device admin is switched off (1) or on (2) in the default preferences, together
 * with the time it went off. notifyAdminStateChanged compares the reported state with the saved
 * one and hands both to updateStatus, which writes in one batch only when they differ.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Keeps the state of the protections the user can switch off (1 disabled, 2 enabled) in the
 * default preferences. When one is switched off, the time is kept under its notice key until it
 * is switched on again, for the monitoring report.
 */
public final class BrowserHelper {
    private static final String ADMIN_PREF_KEY = "device_admin_state";
    private static final String ADMIN_NOTICE_KEY = "app_disabled_2";

    private BrowserHelper() {}

    /** Device admin was switched off (1) or on (2). */
    public static void notifyAdminStateChanged(Context context, int state) {
        // With nothing saved yet the default is 1, so a first report of 1 writes nothing and no
        // time is kept.
        int saved = PreferenceManager.getDefaultSharedPreferences(context).getInt(ADMIN_PREF_KEY, 1);
        updateStatus(context, state, saved, ADMIN_NOTICE_KEY, ADMIN_PREF_KEY);
    }

    /**
     * Stores current under prefKey when it differs from saved; a change to 1 records the time
     * under notificationKey, a change to 2 removes it.
     */
    public static void updateStatus(Context context, int current, int saved, String notificationKey, String prefKey) {
        // Returning on an unchanged state keeps the first switch-off time when 1 is reported
        // again.
        if (current == saved) return;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(prefKey, current);
        if (current == 1) editor.putLong(notificationKey, System.currentTimeMillis());
        else if (current == 2) editor.remove(notificationKey);
        editor.apply();
    }
}
