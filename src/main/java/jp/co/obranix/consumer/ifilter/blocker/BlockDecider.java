/*
 * Holds the allow list, the black list and the hand-over state that evaluate() checks for each
 * foreground activity. allowBypass() and start() only arm the hand-over, and evaluate() both
 * answers and updates it. All methods are synchronized because the state is read and written
 * together across calls.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A temporary exclusion handed to AppWatcher: evaluate() lets through the listed packages and
 * activities, except the black activities, and the app's own screens. With allowBypass() or
 * start(), unlisted screens also pass for a short hand-over time until the first listed one shows
 * (the screen that opened it is still on top for a moment). With a TemporaryUnblockCallback the
 * decider passes nothing once the unblock has ended, and ends it when the user leaves.
 */
public class BlockDecider {
    /** Default length of the hand-over, in ms. */
    public static final int BYPASS_MILLIS = 3000;
    private static final String OWN_PACKAGE = "jp.co.obranix.consumer.ifilter";

    private final Set<String> packages;
    private final Set<String> activities;
    private final Set<String> blackActivities;
    private final TemporaryUnblockCallback unblockCallback;
    private final int bypassMillis;
    private boolean bypass;
    /** Start of the hand-over (elapsedRealtime), or -1 until start() or the first evaluate. */
    private long bypassStart = -1;
    /**
     * Set once a listed screen has passed; from then on the hand-over no longer lets unlisted
     * screens through, even within its time.
     */
    private boolean entered;

    /**
     * @param bypassMillis length of the hand-over in ms; null for BYPASS_MILLIS
     */
    public BlockDecider(String[] packages, String[] activities, String[] blackActivities,
                        TemporaryUnblockCallback unblockCallback, Integer bypassMillis) {
        this.packages = toSet(packages);
        this.activities = toSet(activities);
        this.blackActivities = toSet(blackActivities);
        this.unblockCallback = unblockCallback;
        this.bypassMillis = bypassMillis == null ? BYPASS_MILLIS : bypassMillis;
    }

    public BlockDecider(String[] packages, String[] activities, String[] blackActivities,
                        TemporaryUnblockCallback unblockCallback) {
        this(packages, activities, blackActivities, unblockCallback, null);
    }

    private static Set<String> toSet(String[] names) {
        return names == null ? Collections.<String>emptySet() : new HashSet<>(Arrays.asList(names));
    }

    /** Unlisted screens pass until the first listed one shows, within the hand-over time. */
    public synchronized void allowBypass() {
        bypass = true;
    }

    /** As allowBypass(), with the hand-over time counted from now. */
    public synchronized void start() {
        bypass = true;
        entered = false;
        bypassStart = SystemClock.elapsedRealtime();
    }

    /** True lets the activity through. */
    public synchronized boolean evaluate(String packageName, String className) {
        // Checked first, so once the unblock has ended even listed screens and the app's own
        // screens are refused.
        if (unblockCallback != null && !unblockCallback.isUnblocked()) return false;
        long now = SystemClock.elapsedRealtime();
        // Without start(), the hand-over is counted from the first evaluate after construction, so
        // allowBypass() alone gives bypassMillis from that first call.
        if (bypassStart < 0) bypassStart = now;
        // A black activity is refused here even when its package is listed, but it can still pass
        // through the own-package or hand-over checks below.
        if (!blackActivities.contains(className)
                && (packages.contains(packageName) || activities.contains(className))) {
            entered = true;
            return true;
        }
        if (OWN_PACKAGE.equals(packageName)) return true;
        // Example with 3000 ms: start() at 10000, then an unlisted screen at 12000 passes and the
        // same screen at 13500 is refused. Any unlisted screen is also refused once a listed
        // screen has shown.
        if (bypass && !entered && now - bypassStart < bypassMillis) return true;
        // Every refusal after the unblock check ends an unblock that was not kept.
        if (unblockCallback != null) unblockCallback.onLeave();
        return false;
    }
}
