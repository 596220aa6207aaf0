/*
 * Registers two launcher apps in the shadow package manager, syncs them into AppWatcher and allows
 * both. It then opens PermissionListActivity and deletes the first row through its confirm dialog.
 * The list and watcher.getAppInfos(true) must both drop to one entry, which shows the screen's
 * delete reaches AppWatcher and the list is re-read.
 */
package jp.co.obranix.consumer.ifilter.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;

@RunWith(RobolectricTestRunner.class)
public class PermissionListActivityTest {
    @Test
    public void deletingAnEntryTakesTheAppOffTheAllowedList() {
        ArsTestSupport.resetState();
        Application app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[] {"com.example.game", "com.example.chat"}) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            // A MAIN intent filter with the LAUNCHER category makes each package appear in a
            // launcher-activity query, so it counts as an installed app.
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        AppWatcher watcher = AppWatcher.getInstance();
        // syncAll runs first, so the watcher knows both packages before they are allowed.
        watcher.syncAll(true);
        watcher.setPermissionsAllowed("com.example.game", true);
        watcher.setPermissionsAllowed("com.example.chat", true);

        PermissionListActivity list = Robolectric.buildActivity(PermissionListActivity.class).setup().get();
        ListView view = list.getListView();
        assertEquals(2, view.getAdapter().getCount());
        // Clicking row 0 opens a confirm dialog, and its positive button performs the delete.
        shadowOf(view).performItemClick(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the list's refresh after the delete run before the count is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getAdapter().getCount());
        assertEquals(1, watcher.getAppInfos(true).size());
    }
}
