/*
 * Runs FirstSettingsActivity with system grants arranged through Robolectric shadows. The first
 * test grants every permission, app op, device admin, exact-alarm right and accessibility
 * connection. It then expects the screen to store done_first_settings, start BrowserActivity and
 * finish. The second test leaves usage access denied and pauses the screen, then grants access and
 * expects the screen to relaunch itself with a singleTask launch mode.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Method;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstSettingsActivityTest {
    /** Everything the first settings ask for is granted, so the screen hands over at once. */
    @Test
    @SuppressWarnings("unchecked")
    public void donePathStartsBrowser() throws Exception {
        jp.co.obranix.consumer.ifilter.ArsTestSupport.resetState();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.PACKAGE_USAGE_STATS);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Overlay and usage access are app ops rather than runtime permissions, so the permission
        // list above does not cover them; each is set to MODE_ALLOWED for this uid and package.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The device-admin receiver is named by a string rather than by an imported class.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, "jp.co.obranix.consumer.ifilter.blocker.AdminReceiver"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The accessibility guard is satisfied once the service is connected.
        Service service = Robolectric.buildService((Class<Service>) Class.forName(
                "jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService")).create().get();
        Method connected = AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);

        FirstSettingsActivity activity = Robolectric.buildActivity(FirstSettingsActivity.class).setup().get();
        // The looper clock moves on 1.5 s instead of just idling, so work the screen posts with a
        // delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("done_first_settings", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Usage access granted on the screen above: the one FirstSettings screen comes back on top. */
    @Test
    public void aGrantReturnsToTheOneFirstSettingsScreen() throws Exception {
        jp.co.obranix.consumer.ifilter.ArsTestSupport.resetState();
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_IGNORED keeps usage access missing, so the screen stays up after setup.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ActivityController<FirstSettingsActivity> first = Robolectric.buildActivity(FirstSettingsActivity.class).setup();
        // The pause stands for the user leaving for the system settings page, so the grant below
        // lands while the screen is not resumed.
        first.pause();
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] again = {null};
        jp.co.obranix.consumer.ifilter.ArsTestSupport.idleUntil(() -> (again[0] = shadowOf(first.get()).getNextStartedActivity()) != null);
        // Launch mode lives in the manifest, not in the intent, so it is read through the package
        // manager; singleTask brings back the existing screen rather than stacking a second copy.
        ActivityInfo info = app.getPackageManager().getActivityInfo(again[0].getComponent(), 0);
        assertEquals(FirstSettingsActivity.class.getName(), info.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }
}
