/*
 * Runs the resident service as on a device and feeds it foreground changes as fake usage events,
 * then watches which screens it starts. Setup stores an ARID and an auth status, grants the
 * usage-stats and overlay app-ops, and registers a launcher activity for the game. The tests poll
 * the started-activity queue over real time, because the watcher reacts asynchronously to each
 * event.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import app.core.AppConstants;
import app.core.AppContext;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.service.ResidentService;

/** The app watcher, as the resident service runs it, against apps coming to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class WatcherTest {
    private Application app;
    private ServiceController<ResidentService> service;

    @Before
    public void setUp() {
        ArsTestSupport.resetState();
        app = RuntimeEnvironment.getApplication();
        // The ARID and AUTH_STATUS are stored before the service is created, so it starts with
        // them already present.
        ConfigStore.common.putString("ARID", "0123456789abcdef0123456789abcdef");
        ConfigStore.common.putInt("AUTH_STATUS", 2);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Both app-ops are set to allowed for this app's uid and package, so the watcher's
        // permission checks pass.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // The service is created and sent one start command with flags 0 and start id 1.
        service = Robolectric.buildService(ResidentService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        ArsTestSupport.resetState();
    }

    /**
     * Posts an ACTIVITY_RESUMED usage event stamped now, which the watcher takes as that activity
     * coming to the foreground.
     */
    private void toForeground(String pkg, String cls) {
        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
    }

    private Intent nextBlockScreen(long waitMs) throws InterruptedException {
        return nextStarted(BlockActivity.class, waitMs);
    }

    /**
     * Polls every 100 ms until waitMs runs out, so 2000 gives about 20 rounds, draining the
     * started-activity queue each round. It returns the first intent for the given screen, or null
     * on timeout. Intents for other screens are consumed and dropped.
     */
    private Intent nextStarted(Class<?> screen, long waitMs) throws InterruptedException {
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) return started;
            }
        }
        return null;
    }

    @Test
    public void anUnratedAppBringsTheBlockScreenAndAWhitelistedOneDoesNot() throws Exception {
        toForeground("com.android.contacts", "com.android.contacts.Main");
        // Contacts is let through: no block screen appears within 2 seconds.
        assertNull(nextBlockScreen(2000));
        toForeground("com.example.game", "com.example.game.Main");
        Intent block = nextBlockScreen(5000);
        assertEquals("com.example.game", block.getStringExtra("AppId"));
        // The game has no rating, so its block screen is opened with Type 5 and the game's package
        // as AppId.
        assertEquals(5, block.getIntExtra("Type", -1));
        BlockActivity screen = Robolectric.buildActivity(BlockActivity.class, block).setup().get();
        assertEquals("com.example.game", ((TextView) screen.findViewById(R.id.accessibility_blocked_app_name)).getText().toString());
        // That type shows the package as the app name and the tos_error_message text.
        assertEquals(app.getString(R.string.tos_error_message), ((TextView) screen.findViewById(R.id.accessibility_message)).getText().toString());
    }

    @Test
    public void aTemporaryUnblockLetsAppsThroughUntilItIsReset() throws Exception {
        AppContext.unblockState = 1; // as TemporaryUnblockActivity sets it on the right password
        toForeground("com.example.game", "com.example.game.Main");
        assertNull(nextBlockScreen(2000));
        // After resetUnblock the game, still in front, brings the block screen without a new
        // event.
        TemporaryUnblockActivity.resetUnblock();
        assertNotNull(nextBlockScreen(5000));
    }

    @Test
    public void anAppAskingForPermissionsBringsTheWarningAndItsAllowIsKept() throws Exception {
        // Turns on the permission check and sets the login-enabled key to 0 before the chat app is
        // installed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("permission_check", true).apply();
        ConfigStore.config.putInt(AppConstants.loginEnabledKey, 0);
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.applicationInfo = new ApplicationInfo();
        chat.applicationInfo.packageName = chat.packageName;
        // Three requested permissions, each expected as a warning row in this order.
        chat.requestedPermissions = new String[]{"android.permission.READ_CONTACTS", "android.permission.CAMERA", "android.permission.SYSTEM_ALERT_WINDOW"};
        shadowOf(app.getPackageManager()).installPackage(chat);
        ComponentName main = new ComponentName(chat.packageName, "com.example.chat.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        // Leaving the installer rescans the apps.
        toForeground("com.android.packageinstaller", "com.android.packageinstaller.InstallSuccess");
        // Waits so the rescan started by leaving the installer can see the chat app before it
        // comes to the foreground.
        Thread.sleep(1000);
        toForeground(chat.packageName, main.getClassName());
        Intent warning = nextStarted(PermissionWarningActivity.class, 5000);
        PermissionWarningActivity screen = Robolectric.buildActivity(PermissionWarningActivity.class, warning).setup().get();
        StringBuilder rows = new StringBuilder();
        android.view.ViewGroup list = screen.findViewById(R.id.warning_rows);
        for (int i = 0; i < list.getChildCount(); i++) rows.append(((TextView) list.getChildAt(i).findViewById(R.id.warning_row_text)).getText());
        // The row texts are joined and matched in order: Contacts, Camera, then Display over other
        // apps.
        assertTrue(rows.toString(), rows.toString().matches(".*Contacts.*Camera.*Display over other apps.*"));
        ((CheckBox) screen.findViewById(R.id.block_app_check)).setChecked(true);
        screen.findViewById(R.id.allow_button).performClick();
        // Ticking the box and pressing allow records the chat app, so the first entry of
        // getAppInfos(true) is the chat app.
        assertEquals(chat.packageName, AppWatcher.getInstance().getAppInfos(true).get(0).appId);
    }
}
