package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import jp.co.obranix.consumer.ifilter.R;

/**
 * Date and time screen: one entry that opens the system's date settings, through the unblock
 * dialog (request code 1) while blocking is ready.
 */
public class DateTimePrefHandler extends LifecycleDelegate {
    private Preference dateTimeScreen;

    public DateTimePrefHandler(PreferenceFragment fragment) {
        super(fragment);
    }

    public static Intent createDateSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        helper.addPreferencesFromResource(R.xml.pref_date_time);
        dateTimeScreen = helper.findPreference("date_time");
    }

    @Override
    protected void onResume() {
        bindSystemEntry(dateTimeScreen, createDateSettingsIntent());
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.equals(dateTimeScreen)) {
            requestUnblock(1);
        }
        return false;
    }
}
