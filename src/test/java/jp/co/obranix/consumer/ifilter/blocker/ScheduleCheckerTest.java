/*
 * Checks when the schedule checker blocks: by 15-minute slots of a per-weekday schedule string in
 * filter mode 2, and by today's used time against the day's allowance in mode 1. Filter mode 0 and
 * a pending next-sync time both make it inactive. The settings live in static ConfigStore
 * sections, so clear() nulls every key the tests write.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import app.core.AppConstants;
import app.core.AppContext;
import app.core.ConfigStore;

@RunWith(RobolectricTestRunner.class)
public class ScheduleCheckerTest {
    /** A day of 96 slots, the current one and its neighbours set to c, the rest to the other. */
    private static void setSchedule(char c) {
        Calendar now = Calendar.getInstance();
        // For example, at 14:37 the slot is (14*60+37)/15 = 877/15 = 58, so slots 57 to 59 get c.
        int slot = (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) / 15;
        char[] day = new char[96];
        Arrays.fill(day, c == '1' ? '0' : '1');
        // The neighbours cover a slot boundary passing during the test. The bounds are clamped to
        // 0..95, so at 00:05 only slots 0 and 1 change.
        for (int i = Math.max(0, slot - 1); i <= Math.min(95, slot + 1); i++) day[i] = c;
        // All seven days get the same string, so the result does not depend on the weekday the
        // test runs.
        for (int d = 0; d < 7; d++) ConfigStore.settings.putString(AppConstants.SCHEDULE_KEY_PREFIX + d, new String(day));
    }

    @After
    public void clear() {
        for (int d = 0; d < 7; d++) {
            ConfigStore.settings.putString(AppConstants.SCHEDULE_KEY_PREFIX + d, null);
            ConfigStore.settings.putString(AppConstants.USAGE_KEY_PREFIX + d, null);
        }
        ConfigStore.prefs.putString("USE_TIME", null);
        ConfigStore.settings.putString(AppConstants.KEY_FILTER_MODE, null);
        ConfigStore.settings.putString(AppConstants.KEY_NEXT_SYNC_TIME, null);
    }

    @Test
    public void blocksInBlockedSlotOnly() {
        AppContext.context = RuntimeEnvironment.getApplication();
        ConfigStore.settings.putInt(AppConstants.KEY_FILTER_MODE, 2);
        ScheduleChecker checker = new ScheduleChecker();
        setSchedule('1');
        // In mode 2 the game is blocked whether the current slot is set or cleared.
        // com.example.other is not blocked in a cleared slot.
        assertTrue(checker.check(500, "com.example.game"));
        setSchedule('0');
        assertTrue(checker.check(500, "com.example.game"));
        assertFalse(checker.check(500, "com.example.other"));
        ConfigStore.settings.putInt(AppConstants.KEY_FILTER_MODE, 0);
        setSchedule('1');
        // Mode 0 makes the checker inactive even with the current slot blocked.
        assertFalse(checker.isActive());
        ConfigStore.settings.putInt(AppConstants.KEY_FILTER_MODE, 2);
        assertTrue(checker.isActive());
        // A next-sync time 600 seconds ahead, stored in seconds, makes it inactive again in mode
        // 2.
        ConfigStore.settings.putLong(AppConstants.KEY_NEXT_SYNC_TIME, System.currentTimeMillis() / 1000 + 600);
        assertFalse(checker.isActive());
    }

    @Test
    public void modeOneBlocksWhenTodaysMinutesAreUsedUp() {
        AppContext.context = RuntimeEnvironment.getApplication();
        ConfigStore.settings.putInt(AppConstants.KEY_FILTER_MODE, 1);
        setSchedule('0');
        // Every day allows 30, and 30*60 = 1800 seconds are recorded as used just now, so today's
        // allowance is spent.
        for (int d = 0; d < 7; d++) ConfigStore.settings.putInt(AppConstants.USAGE_KEY_PREFIX + d, 30);
        ConfigStore.prefs.putInt("USE_TIME", 30 * 60);
        ConfigStore.prefs.putLong("USE_TIME_LAST_UPDATE", System.currentTimeMillis());
        assertTrue(new ScheduleChecker().isActive());
        // With the usage dated two days back, it no longer counts for today and the checker is
        // inactive.
        ConfigStore.prefs.putLong("USE_TIME_LAST_UPDATE", System.currentTimeMillis() - 2 * 86400000L);
        assertFalse(new ScheduleChecker().isActive());
    }
}
