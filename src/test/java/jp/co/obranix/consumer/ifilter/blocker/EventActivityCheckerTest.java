/*
 * Checks the two ways of finding the foreground activity. EventActivityChecker reads
 * ACTIVITY_RESUMED events from UsageStatsManager, and ActivityChecker reads the top of the running
 * task list. Both return a CheckResult whose text joins package, class and CHANGE or KEEP. A
 * repeated query with nothing new reports the same activity again, which the assertions show as
 * state 1 or KEEP.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EventActivityCheckerTest {
    @Test
    public void reportsResumedActivityThenRepeatsIt() {
        Application app = RuntimeEnvironment.getApplication();
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        EventActivityChecker checker = new EventActivityChecker(app);
        // The checker is started before the event is added, and the event is stamped 1 ms before
        // now so it is not later than the query.
        checker.start();
        long now = System.currentTimeMillis();
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game")
                .setClass("com.example.game.Main").setTimeStamp(now - 1).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());

        ActivityChecker.CheckResult result = checker.getTopActivity(500);
        // The first query reports the newly resumed activity as CHANGE, and the repeat with no new
        // event gives state 1.
        assertEquals("com.example.game, com.example.game.Main, CHANGE", result.toString());
        assertEquals(1, checker.getTopActivity(500).state);
    }

    @Test
    public void theTaskCheckerKeepsAnUnchangedActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityChecker checker = new ActivityChecker(app);
        // The first query reports state 2 for the task's top activity. The second, with the same
        // task, gives KEEP.
        assertEquals(2, checker.getTopActivity(500).state);
        assertEquals("com.example.game, com.example.game.Main, KEEP", checker.getTopActivity(500).toString());
    }
}
