/*
 * Exercises the decision on whether a foreground activity may stay. The constructor takes a
 * package list, an activity list, a denied-activity list, an optional unblock callback and, in one
 * form, a time in milliseconds. allowBypass lets any screen through until the first listed
 * activity has been shown, and start() begins the timed limit.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class BlockDeciderTest {
    private static final String SETTINGS = "com.android.settings";

    @Test
    public void listedActivitiesPassOthersDoNot() {
        // Arguments in order: allowed packages, allowed activities, denied activities, and no
        // callback.
        BlockDecider decider = new BlockDecider(new String[]{"com.example.app"},
                new String[]{SETTINGS + ".SubSettings"}, new String[]{"com.example.app.Browser"}, null);
        // An activity in the second list passes though its package is not listed. An activity in
        // the third list is refused inside an allowed package, and an unlisted settings screen is
        // refused. The app's own package passes with no list naming it.
        assertTrue(decider.evaluate(SETTINGS, SETTINGS + ".SubSettings"));
        assertTrue(decider.evaluate("com.example.app", "com.example.app.Main"));
        assertFalse(decider.evaluate("com.example.app", "com.example.app.Browser"));
        assertFalse(decider.evaluate(SETTINGS, SETTINGS + ".Settings"));
        assertTrue(decider.evaluate("jp.co.obranix.consumer.ifilter", "jp.co.obranix.consumer.ifilter.Any"));
    }

    @Test
    public void bypassEndsWithFirstListedScreenOrAfterHandOver() {
        BlockDecider decider = new BlockDecider(null, new String[]{SETTINGS + ".SubSettings"}, null, null, 1000);
        // After allowBypass an unlisted screen passes until the listed SubSettings has been shown,
        // and the same unlisted screen is refused after that.
        decider.allowBypass();
        assertTrue(decider.evaluate(SETTINGS, SETTINGS + ".Trampoline"));
        assertTrue(decider.evaluate(SETTINGS, SETTINGS + ".SubSettings"));
        assertFalse(decider.evaluate(SETTINGS, SETTINGS + ".Trampoline"));

        BlockDecider late = new BlockDecider(null, new String[]{SETTINGS + ".SubSettings"}, null, null, 1000);
        // With 1000 as the last argument, an unlisted app is refused once 1000 ms have passed
        // since start().
        late.start();
        SystemClock.sleep(1000);
        assertFalse(late.evaluate("com.example.game", "com.example.game.Main"));
    }

    @Test
    public void unblockCallbackEndsUnkeptUnblockOnLeaving() {
        // A nonzero static unblockState is set here and cleared at the end, since it outlives the
        // test.
        AppContext.unblockState = 1;
        BlockDecider decider = new BlockDecider(new String[]{SETTINGS}, null, null, new TemporaryUnblockCallback(), null);
        // The listed settings package passes and the game is refused. After that, the same
        // settings screen is refused too, so the callback has ended the unblock.
        assertTrue(decider.evaluate(SETTINGS, SETTINGS + ".Settings"));
        assertFalse(decider.evaluate("com.example.game", "com.example.game.Main"));
        assertFalse(decider.evaluate(SETTINGS, SETTINGS + ".Settings"));
        AppContext.unblockState = 0;
    }
}
