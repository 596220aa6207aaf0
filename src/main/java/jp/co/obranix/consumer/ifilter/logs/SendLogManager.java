package jp.co.obranix.consumer.ifilter.logs;

import androidx.preference.PreferenceManager;

import app.core.AppContext;

/**
 * Times of the location log, kept on the strict clock.
 */
public class SendLogManager {
    /** Starts the location log at the server's time, once per run of the log. */
    public static void startLocationLog(long strictTimeMs) {
        if (PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("location_log_start", 0) == 0) {
            setBaseTime(strictTimeMs);
        }
    }

    /** The time from which locations are logged; an earlier last location is dropped. */
    public static void setBaseTime(long timeMs) {
        PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit()
                .putLong("location_log_start", timeMs).remove("last_location").apply();
    }
}
