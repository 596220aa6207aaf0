/*
 * Shows the tablet settings as a header list from R.xml.pref_headers and accepts only the six
 * PreferenceFragment classes of this package as fragment targets. Each resume first closes the
 * screen when AppWatcher reports blocking not ready, then requires write-settings permission: the
 * first miss opens the system grant screen with a toast, and later misses call AppWatcher.goHome.
 * Back on the top level also leaves through goHome, and onActivityResult turns request codes 0 to
 * 4 into system settings screens.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.List;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.custom_settings.AboutPrefHandler;
import jp.co.obranix.consumer.ifilter.custom_settings.DateTimePrefHandler;
import jp.co.obranix.consumer.ifilter.custom_settings.LocationSettingsFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.WirelessSettingsFragment;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class MainPreference extends PreferenceActivity {

    /**
     * Set from outside through setCurrentFragment; below Android O a null value makes Back go home
     * instead of reaching the default handling.
     */
    private Fragment currentFragment = null;

    public void setCurrentFragment(Fragment fragment){
        currentFragment = fragment;
    }

    /**
     * Becomes true once the grant screen has been launched, so the next resume without permission
     * goes home instead of prompting again; it lasts only as long as this activity instance.
     */
    private boolean settingsPrompted;

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity rejects any fragment name not matched here, so a new header class
        // must be added to this list.
        return PreferenceFragmentDisplay.class.getName().equals(fragmentName) ||
                PreferenceFragmentWireless.class.getName().equals(fragmentName) ||
                PreferenceFragmentSound.class.getName().equals(fragmentName) ||
                PreferenceFragmentLocation.class.getName().equals(fragmentName) ||
                PreferenceFragmentDateTime.class.getName().equals(fragmentName) ||
                PreferenceFragmentAbout.class.getName().equals(fragmentName);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled results open nothing, and an unknown request code with RESULT_OK also opens
        // nothing; both still reach super.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                startActivity(LocationSettingsFragment.createLocationSourceIntent());
            } else if (requestCode == 1) {
                startActivity(DateTimePrefHandler.createDateSettingsIntent());
            } else if (requestCode == 2) {
                startActivity(WirelessSettingsFragment.createWifiSettingsIntent());
            } else if (requestCode == 3) {
                startActivity(AboutPrefHandler.createDeviceInfoIntent());
            } else if (requestCode == 4) {
                startActivity(WirelessSettingsFragment.createWirelessSettingsIntent());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Populate the activity with the top-level headers.
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // From Android O the top level is detected with hasHeaders(), true while the header list
        // is shown; earlier versions use currentFragment. Only Back is intercepted and it is
        // consumed by returning true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (keyCode == KeyEvent.KEYCODE_BACK && hasHeaders()) {
                AppWatcher.getInstance().goHome();
                return true;
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK && currentFragment == null) {
                AppWatcher.getInstance().goHome();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked before the permission logic, so the screen is never left open while blocking is
        // not ready.
        if (!AppWatcher.getInstance().isBlockingReady()) {
            finish();
            return;
        }

        if (Settings.System.canWrite(this)) {
            return;
        }

        // Ask once for permission to modify system settings
        if (!settingsPrompted && !AppWatcher.getInstance().hasUsageRestriction()) {
            // The package: URI points the grant screen at this app's own entry.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:jp.co.obranix.consumer.ifilter"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Notifications.showToast(AppUtil.getString(R.string.toast_write_settings_permission_rationale));
            // Set after the launch, so the return from the grant screen triggers the else branch
            // if permission is still missing.
            settingsPrompted = true;
        } else {
            // Reached on a later resume without permission, or at once when
            // AppWatcher.hasUsageRestriction is true, so the user leaves without the screen.
            AppWatcher.getInstance().goHome();
        }
    }
}
