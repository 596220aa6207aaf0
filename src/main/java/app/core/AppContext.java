/*
 * Holds process-wide flags and counters as static fields that any class reads and writes. Only the
 * started-activity count is guarded, by the class lock; the other fields are plain statics.
 * onActivityStarted and onActivityStopped must come in pairs for active to track whether any
 * activity is started.
 */
package app.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state. The Application sets context before anything else runs.
 */
public class AppContext {
    public static Context context;

    public static boolean active;
    /** Set while BrowserActivity is alive. */
    public static boolean browserActive;
    /** Starts true: only a block clears it, and the pre-block warning needs it. */
    public static boolean checkPending = true;
    public static boolean debugMode;
    public static boolean filtersChanged;
    public static boolean settingsChanged;
    public static boolean launched;
    public static Boolean ready;
    public static boolean needsCheck;
    public static boolean noticeShown;
    /** Result of the daily YouTube rating. */
    public static boolean ratingAllowed;
    public static boolean pendingSync;
    public static boolean showProgress;
    public static boolean useTimeActive;

    public static int adminMode;
    public static int dbState;
    public static int releaseMode;
    public static int specialMode;
    /** 0 none, 1 unblocked, 2 unblocked and kept. */
    public static int unblockState;

    /** Next YouTube rating time. */
    public static long nextRatingTime;

    public static final Map<String, String> authRealms = new HashMap<>();

    /**
     * Number of started activities; active and useTimeActive are true exactly while this is above
     * zero.
     */
    private static int startedCount;

    public static synchronized void enterForeground() {
        startedCount++;
        active = useTimeActive = true;
    }

    public static synchronized void enterBackground() {
        // An unmatched stop leaves the count at 0 instead of going negative: two starts and then
        // three stops give 2, 1, 0, 0, and active turns false after the second stop.
        if (startedCount > 0) startedCount--;
        active = useTimeActive = startedCount > 0;
    }

    public static void onActivityStarted() {
        enterForeground();
    }

    public static void onActivityStopped() {
        enterBackground();
    }

    public static synchronized int getStartedCount() {
        return startedCount;
    }
}
