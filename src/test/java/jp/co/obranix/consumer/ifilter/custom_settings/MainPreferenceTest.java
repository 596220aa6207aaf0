/*
 * Starts the tablet MainPreference activity with Robolectric and feeds onActivityResult directly
 * with a header row's request code. The shadow's queue of started intents shows whether a system
 * settings screen was opened, and getNextStartedActivity takes one intent off that queue per call.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;

/** A header's system screen opens only after the unblock dialog returned OK. */
@RunWith(RobolectricTestRunner.class)
public class MainPreferenceTest {
    @Test
    public void systemScreenOpensOnlyAfterTheTemporaryUnblock() {
        MainPreference activity = Robolectric.buildActivity(MainPreference.class).create().get();
        ShadowActivity shadow = shadowOf(activity);

        // A cancelled result for request code 1 must start nothing, so the queue stays empty and
        // gives null.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        // The same code with RESULT_OK starts the date settings screen, and code 3 starts the
        // device information screen. Each OK must queue exactly one intent, since the next read
        // takes the following one in order.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadow.getNextStartedActivity().getAction());
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(Settings.ACTION_DEVICE_INFO_SETTINGS, shadow.getNextStartedActivity().getAction());
    }
}
