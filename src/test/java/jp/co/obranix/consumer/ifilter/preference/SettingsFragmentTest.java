/*
 * Opens ApplicationPreferencesActivity, either directly or from the browser's popup menu, takes
 * the SettingsFragment in R.id.settings and drives its rows. Some tests sign up at ArsStubServer
 * through ArsTestSupport.provision and check that a row reaches the server and shows the expected
 * toast. Others only write registration values into ConfigStore.common and set
 * FeatureFlags.edition, then check the device name, the monitoring switch and the licences row.
 * That static state is shared across tests, so setUp resets it and reset() puts the edition back
 * to consumer, clears ConfigStore.common and stops any server.
 */
package jp.co.obranix.consumer.ifilter.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.ArsTestSupport;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import stubs.ars.ArsStubServer;

/**
 * The settings screen: device name, monitoring switches, the licences link, and on a device signed
 * up at the stand-in server the licence end date and the rows that send to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Set by open(), or by the browser menu test. run() uses it to find dialogs and the assertions
     * use it for strings and started intents.
     */
    private ApplicationPreferencesActivity activity;
    private ArsStubServer server;

    /**
     * Idling after setup lets the screen's pending main-looper work finish before the fragment is
     * fetched.
     */
    private SettingsFragment open() {
        activity = Robolectric.setupActivity(ApplicationPreferencesActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static void register() {
        // Writes what a registered device holds without contacting any server: a 32-hex-digit
        // ARID, AUTH_STATUS 2 and a licence end date in yyyyMMdd.
        ConfigStore.common.putString("ARID", "0123456789abcdef0123456789abcdef");
        ConfigStore.common.putInt("AUTH_STATUS", 2);
        ConfigStore.common.putString("AUTH_EXPIRE_TIME", "20301231");
    }

    @Before
    public void setUp() {
        ArsTestSupport.resetState();
    }

    @After
    public void reset() {
        if (server != null) server.stop();
        FeatureFlags.edition = "consumer";
        ConfigStore.common.clear();
    }

    /** Signs up at the stand-in as the README's start does; returns the ARID. */
    private String signUp() throws Exception {
        // Kept in the field so reset() can stop it.
        server = ArsStubServer.start(0);
        String arid = ArsTestSupport.provision(server, "parent-pass");
        // The first-run flag is committed synchronously, so screens opened later in the test
        // already see it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("done_first_settings", true).commit();
        return arid;
    }

    /** Taps the row and, for a yes/no row, OK on its dialog; waits for the toast of its task. */
    private CharSequence run(SettingsFragment fragment, String key) throws Exception {
        // Clearing earlier toasts makes both the count being waited on and the latest text belong
        // to this row.
        ShadowToast.reset();
        Thread.sleep(200); // the screen drops a second dialog within 200 ms
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A yes/no row shows its dialog under the row's key as tag. A row without a dialog gives
        // null, and only the click runs.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(key);
        if (dialog != null) ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row's task reports back later, so the wait holds until some toast has appeared.
        ArsTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void browserMenuOpensTheSettingsWithTheLicenceEndDateAndBackLeavesThem() throws Exception {
        signUp();
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        browser.openPopupMenu();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            MenuItem item = menu.getMenu().getItem(i);
            // The menu item is matched by its title string, and its listener is called through the
            // shadow just as a tap would call it.
            if (item.getTitle().toString().equals(browser.getString(R.string.browser_app_settings))) {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        // The intent the browser started is handed to a new controller, so the screen is built as
        // the menu would open it.
        Intent next = shadowOf(browser).getNextStartedActivity();
        ActivityController<ApplicationPreferencesActivity> screen = Robolectric.buildActivity(ApplicationPreferencesActivity.class, next).setup();
        activity = screen.get();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);

        // The stand-in sells no licence: it ended the day before the sign-up.
        String day = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        // The yyyyMMdd day is split into year (0 to 4), month (4 to 6) and day (6 on) to fill the
        // format string that the summary must equal.
        assertEquals(activity.getString(R.string.settings_auth_status_reg_expire_time, day.substring(0, 4), day.substring(4, 6), day.substring(6)),
                fragment.findPreference("auth_expire_time").getSummary().toString());
        activity.onBackPressed();
        screen.pause().stop().destroy();
        // Back must have finished the settings activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterUpdateAndSupportReportReachTheStandIn() throws Exception {
        signUp();
        SettingsFragment fragment = open();
        // Each row is checked by the string of the toast its task shows on success.
        assertEquals(activity.getString(R.string.filter_updated), run(fragment, "now_rating_exec").toString());
        // A report the stand-in took is answered "0", which the task toasts as success.
        assertEquals(activity.getString(R.string.alarm_check_online_message), run(fragment, "support_send").toString());
    }

    @Test
    public void appListUpdateUploadsTheInstalledApps() throws Exception {
        String arid = signUp();
        // The sign-up's own upload comes first.
        ArsTestSupport.idleUntil(() -> server.getAppList(arid) != null);
        // The package gets an activity with a MAIN and LAUNCHER filter, so a launcher-intent query
        // of the package manager finds it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, "com.example.game.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);

        SettingsFragment fragment = open();
        assertEquals(activity.getString(R.string.applist_updated), run(fragment, "applist_manual_update").toString());
        // After the manual update, the list the server keeps for this ARID must name the new
        // package.
        assertTrue(server.getAppList(arid).contains("com.example.game"));
    }

    @Test
    public void deviceNameIsSavedAndShown() {
        // The soho edition, with registration values in place, is the setup under which the
        // device-name row is used here.
        FeatureFlags.edition = "soho";
        register();
        EditTextPreference pref = open().findPreference("devicename");
        // What the edit dialog does on OK.
        if (pref.callChangeListener("Kid tablet")) pref.setText("Kid tablet");
        // The saved name must be readable through DeviceInfo and also shown as the row's summary.
        assertEquals("Kid tablet", DeviceInfo.getDeviceName(activity));
        assertEquals("Kid tablet", pref.getSummary().toString());
    }

    @Test
    public void monitoringSwitchAsksForItsPermissionAndIsSaved() {
        FeatureFlags.edition = "carrier";
        register();
        SettingsFragment fragment = open();
        fragment.findPreference("monitoring_web").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch opens a confirmation dialog tagged monitoring_dialog. OK on it must save the
        // switch as true and request a permission with request code 1.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("monitoring_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("monitoring_web", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
    }

    @Test
    public void licencesLinkOpensTheLicencesScreen() {
        Preference pref = open().findPreference("license_view");
        // The licences row must start OssLicensesMenuActivity from the Google Play services
        // licences library.
        pref.performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
