package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import jp.co.obranix.consumer.ifilter.R;

/**
 * About screen: one entry that opens the system's device information, through the unblock dialog
 * (request code 3) while blocking is ready.
 */
public class AboutPrefHandler extends LifecycleDelegate {
    private Preference deviceInfoScreen;

    public AboutPrefHandler(PreferenceFragment fragment) {
        super(fragment);
    }

    public static Intent createDeviceInfoIntent() {
        Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        helper.addPreferencesFromResource(R.xml.pref_about);
        deviceInfoScreen = helper.findPreference("device_info");
    }

    @Override
    protected void onResume() {
        bindSystemEntry(deviceInfoScreen, createDeviceInfoIntent());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.equals(deviceInfoScreen)) {
            requestUnblock(3);
        }
        return false;
    }
}
