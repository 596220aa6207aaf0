/*
 * Checks that the app store picks up an installed app with a launcher activity, counts what each
 * refresh changed, and keeps the per-app permission mark across queries and the upload text. The
 * package manager is faked through Robolectric shadows. Shared state is reset first, so entries
 * left by earlier tests cannot change the counts.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class AppInfoStoreTest {
    @Test
    public void refreshAddsInstalledLauncherAppAndKeepsPermissionMark() {
        jp.co.obranix.consumer.ifilter.ArsTestSupport.resetState();
        Application app = RuntimeEnvironment.getApplication();
        // The static context is set before the store is built, so code that reads
        // AppContext.context sees this application.
        AppContext.context = app;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // The package is installed with the system flag, and a MAIN/LAUNCHER activity is
        // registered for it below, the shape of an app a home screen would list.
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, "com.example.game.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        AppInfoStore store = new AppInfoStore(app);
        // The first refresh adds the new app and returns a positive count. A second refresh with
        // nothing changed returns 0, so refresh counts changes rather than entries.
        assertTrue(store.refresh() > 0);
        assertEquals(0, store.refresh());
        BlockRule rule = store.findApp("com.example.game");
        // A new entry starts with state 5 and permissions not allowed, and the installed
        // FLAG_SYSTEM becomes BlockRule.FLAG_SYSTEM.
        assertEquals(5, rule.state);
        assertEquals(BlockRule.FLAG_SYSTEM, rule.flags);
        assertFalse(rule.enabled);
        assertNull(store.findApp("com.example.other"));

        // Allowing one package reports 1 changed entry. getApps(true) lists only allowed apps, so
        // it empties once all are cleared.
        assertEquals(1, store.setPermissionsAllowed("com.example.game", true));
        assertTrue(store.findApp("com.example.game").enabled);
        assertEquals("com.example.game", store.getApps(true).get(0).packageName);
        assertEquals(1, store.setAllPermissionsAllowed(false));
        assertTrue(store.getApps(true).isEmpty());
        // Even with its mark cleared, the app stays in the upload text, its package followed by a
        // URL-encoded tab (%09).
        assertTrue(store.buildUploadData().contains("com.example.game%09"));
    }
}
