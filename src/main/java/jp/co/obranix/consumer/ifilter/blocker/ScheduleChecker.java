/*
 * Caches the result of isLimited() between watcher passes. check() adds up each pass's interval
 * and re-reads the settings only on a package change or after RECHECK_MILLIS. isActive() re-reads
 * at once and restarts the count. The cached flag and counter are shared, hence the synchronized
 * methods.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import java.util.Calendar;

import app.core.AppConstants;
import app.core.ConfigStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * Usage-time monitor of the app watcher: active while the schedule blocks the current 15-minute
 * slot or, in filter mode 1, today's usage minutes are used up. It reads the keys as
 * UrlPolicy.isWithinUsageTime does: nothing applies in filter mode 0 or before the next sync time.
 */
public class ScheduleChecker {
    /** How often check() reads the settings again while the foreground app stays the same, in ms. */
    private static final int RECHECK_MILLIS = 10000;

    private boolean active;
    private String lastPackage;
    private int sinceCheck;

    /** Reads the settings now; true while a usage limit applies. */
    public synchronized boolean isActive() {
        active = isLimited(System.currentTimeMillis());
        sinceCheck = 0;
        return active;
    }

    /**
     * Called on every pass of the watcher with the pass's interval and the foreground package.
     * The settings are read again when the package changes or RECHECK_MILLIS have passed.
     */
    public synchronized boolean check(int elapsedMs, String packageName) {
        sinceCheck += elapsedMs;
        // lastPackage is null before the first call, so the first check always reads the settings.
        if (sinceCheck >= RECHECK_MILLIS || lastPackage == null || !lastPackage.equals(packageName)) {
            lastPackage = packageName;
            return isActive();
        }
        return active;
    }

    private static boolean isLimited(long now) {
        int filterMode = ConfigStore.settings.getInt(AppConstants.KEY_FILTER_MODE);
        if (filterMode == 0) return false;
        // The operator edition is treated as mode 2, without the usage-minute limit.
        if (FeatureFlags.isOperatorEdition()) filterMode = 2;
        // The sync time is stored in seconds.
        if (ConfigStore.settings.getLong(AppConstants.KEY_NEXT_SYNC_TIME) * 1000 >= now) return false;
        Calendar cal = AppUtil.toCalendar(now);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so day is 0 to 6 and picks the per-day schedule
        // and usage keys.
        int day = cal.get(Calendar.DAY_OF_WEEK) - 1;
        String schedule = ConfigStore.settings.getString(AppConstants.SCHEDULE_KEY_PREFIX + day);
        // Each character of the schedule is one 15-minute slot from midnight: at 14:37 the slot is
        // (14*60+37)/15 = 58. A schedule shorter than the slot leaves that slot unblocked.
        int slot = (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 15;
        if (slot < schedule.length() && schedule.charAt(slot) == '1') return true;
        if (filterMode == 1) {
            // Integer division drops the remainder, so 299 becomes 4.
            int usedMinutes = ConfigStore.prefs.getInt("USE_TIME") / 60;
            int threshold = ConfigStore.settings.getInt(AppConstants.USAGE_KEY_PREFIX + day);
            // The used minutes count only when they were last updated on the same day of the month.
            long lastUpdate = ConfigStore.prefs.getLong("USE_TIME_LAST_UPDATE");
            // Example: with a threshold of 60 and 3700 used, usedMinutes is 61, so the app is
            // limited when the last update fell on today's day of the month.
            return usedMinutes >= threshold
                    && cal.get(Calendar.DAY_OF_MONTH) == AppUtil.toCalendar(lastUpdate).get(Calendar.DAY_OF_MONTH);
        }
        return false;
    }
}
