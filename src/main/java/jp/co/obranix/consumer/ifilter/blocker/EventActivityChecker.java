/*
 * Reads the foreground activity from usage events in the window from nextQueryTime to now, keeping
 * only ACTIVITY_RESUMED events that carry a class name. With no such events it repeats the last
 * known package and class as UNKNOWN (1). Otherwise it reports one event, records it as the last
 * known activity and moves nextQueryTime just past that event. start, stop, the usage stats
 * manager and the nextQueryTime and last-activity fields all come from UsageStatsActivityChecker.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import collections.ListUtils;
import debug.DebugConfig;

public class EventActivityChecker extends UsageStatsActivityChecker {

    public EventActivityChecker(Context context) {
        super(context);
    }

    protected CheckResult getTopActivity(int elapsedMs) {
        if (this.nextQueryTime < 0L)
            return null;
        else {
            long currentTime = System.currentTimeMillis();
            if (this.nextQueryTime > currentTime) {
                this.start();
                return null;
            } else {
                List<EventActivityChecker.EventRecord> eventToCheck = new ArrayList<>();
                // One Event object is reused and overwritten by each getNextEvent call, so every
                // kept event is copied into an EventRecord.
                UsageEvents.Event event = new UsageEvents.Event();
                UsageEvents events = this.usageStatsManager.queryEvents(this.nextQueryTime, currentTime);

                while (events.getNextEvent(event)) {
                    if (event.getClassName() != null && event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                        eventToCheck.add(new EventActivityChecker.EventRecord(event));
                    }
                }

                CheckResult result = new CheckResult();
                if (eventToCheck.size() == 0) {
                    if (this.lastPackageName == null)
                        return null;
                    else if (this.lastClassName == null) {
                        return null;
                    }

                    // nextQueryTime is left where it was, so the next poll reads this window again
                    // along with anything newer.
                    result.packageName = this.lastPackageName;
                    result.className = this.lastClassName;
                    result.state = 1;
                    return result;
                } else {
                    // chosen starts at the last event and steps back one when the event before it
                    // differs from the last known activity. Example: with last known A, events [B,
                    // C] give B, and because nextQueryTime then ends just after B, C is read again
                    // and reported on the next call; events [A, C] give C.
                    int chosen = ListUtils.lastIndex(eventToCheck);
                    if (eventToCheck.size() > 1) {
                        if (!Objects.equals(this.lastPackageName, eventToCheck.get(chosen - 1).getPackageName())
                                || !Objects.equals(this.lastClassName, eventToCheck.get(chosen - 1).getClassName())) {
                            --chosen;
                        }
                    }

                    result.packageName = eventToCheck.get(chosen).getPackageName();
                    result.className = eventToCheck.get(chosen).getClassName();
                    this.lastPackageName = result.packageName;
                    this.lastClassName = result.className;
                    this.nextQueryTime = eventToCheck.get(chosen).getTimeStamp() + 1L;

                    if (DebugConfig.logging) {
                        Log.d(tag, result.toString());
                    }

                    return result;
                }
            }
        }
    }

    public final static class EventRecord {
        private String packageName;
        private long timeStamp;
        private String className;

        public EventRecord(UsageEvents.Event event) {
            this.packageName = event.getPackageName();
            this.className = event.getClassName();
            this.timeStamp = event.getTimeStamp();
        }

        public final String getClassName() {
            return this.className;
        }

        public final String getPackageName() {
            return this.packageName;
        }

        public final long getTimeStamp() {
            return this.timeStamp;
        }
    }
}
