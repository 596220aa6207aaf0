/*
 * Decides on each watcher pass whether to rescan installed apps through AppInfoStore.refresh() and
 * records the outcome in the shared app_db_flag preference. record() is the only entry point. It
 * keeps an elapsed-time counter and whether the previous pass was in the package installer. A
 * rescan runs on the pass after the installer leaves the foreground, or once the counter reaches
 * an hour.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.core.AppContext;

/**
 * Keeps the app database in step with installs while the watcher runs, so that new apps are sent
 * for rating. It rescans when the user leaves the package installer and after an hour of watching;
 * a rescan that changed rows marks the upload as pending in app_db_flag (bit 0x2, as
 * AppWatcher.syncAll reads it), one that failed marks the refresh (bit 0x1).
 */
public class AppRatingGate {
    private static final int RESCAN_MILLIS = 60 * 60 * 1000;
    private static final String[] INSTALLER_PREFIXES = {"com.android.packageinstaller.", "com.google.android.packageinstaller."};

    private final AppInfoStore store;
    private int sinceScan;
    private boolean inInstaller;

    public AppRatingGate(AppInfoStore store) {
        this.store = store;
    }

    /**
     * Called on every pass with the pass's interval, the foreground activity and the wake flag
     * (TRUE once after a successful upload, which follows a scan, so the hour starts again).
     */
    public void record(int elapsedMs, String className, Boolean wakeFlag) {
        if (Boolean.TRUE.equals(wakeFlag)) sinceScan = 0;
        sinceScan += elapsedMs;
        boolean installer = false;
        for (String prefix : INSTALLER_PREFIXES) {
            if (className != null && className.startsWith(prefix)) installer = true;
        }
        // Only the transition counts: the installer was in front on the previous pass and is not
        // on this one. Staying inside the installer never triggers a rescan.
        boolean leftInstaller = inInstaller && !installer;
        inInstaller = installer;
        if (store == null || !(leftInstaller || sinceScan >= RESCAN_MILLIS)) return;
        // The counter restarts before refreshing, so even a failed refresh waits another hour
        // unless the installer is left again.
        sinceScan = 0;
        int changed = store.refresh();
        if (changed == 0) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
        // OR-ing keeps bits set by earlier passes; zero changes write nothing.
        int flag = prefs.getInt("app_db_flag", 0) | (changed < 0 ? 0x1 : 0x2);
        prefs.edit().putInt("app_db_flag", flag).apply();
    }
}
