/*
 * Polls UsageStatsManager for ACTIVITY_RESUMED events in the window from nextQueryTime to now and
 * reports the last one found, moving nextQueryTime just past it so the next poll reads only newer
 * events. nextQueryTime is -1 while stopped and is set to the boot time by start. With no new
 * event it repeats the last known activity as UNKNOWN (1); a found event keeps the default CHANGE
 * (2), even when it matches the last one.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import debug.DebugConfig;

class UsageStatsActivityChecker extends ActivityChecker {

    protected UsageStatsManager usageStatsManager;
    /**
     * Paired with the inherited lastClassName; both stay null until the first event is found.
     */
    protected String lastPackageName;
    protected long nextQueryTime;

    UsageStatsActivityChecker(Context context) {
        super(context);
        nextQueryTime = -1L;
        usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    CheckResult getTopActivity(int elapsedMs) {
        // Not started
        if (nextQueryTime < 0)
            return null;

        // Query start lies in the future: restart from boot time
        long currentTime = System.currentTimeMillis();
        if (nextQueryTime > currentTime) {
            start();
            return null;
        }

        UsageEvents.Event event = new UsageEvents.Event();
        CheckResult result = new CheckResult();

        // Getting events ...
        UsageEvents events = usageStatsManager.queryEvents(nextQueryTime, currentTime);
        // Each matching event overwrites result, so the latest resumed activity in the window
        // wins.
        while (events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                if (event.getClassName() != null) {
                    result.packageName = event.getPackageName();
                    result.className = event.getClassName();
                    nextQueryTime = event.getTimeStamp() + 1;
                }
            }
        }

        if (result.packageName == null) {
            if (lastPackageName == null || lastClassName == null)
                return null;
            result.packageName = lastPackageName;
            result.className = lastClassName;
            result.state = 1;
            return result;
        }

        // When Found ...
        lastPackageName = result.packageName;
        lastClassName = result.className;

        if (DebugConfig.logging)
            Log.d(tag, result.toString());

        return result;
    }

    void start() {
        // Wall-clock time minus time since boot gives the boot moment: for example, 1,000,000
        // minus 300,000 gives 700,000, so the first query covers everything since boot. A negative
        // value is clamped to 0.
        long millis = System.currentTimeMillis() - SystemClock.elapsedRealtime();

        if (millis < 0)
            millis = 0L;

        nextQueryTime = millis;

        if (DebugConfig.logging)
            Log.d(tag, "start");
    }

    void stop() {
        nextQueryTime = -1L;

        if (DebugConfig.logging)
            Log.d(tag, "stop");
    }
}
