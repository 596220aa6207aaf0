package jp.co.obranix.consumer.ifilter.custom_settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.co.obranix.consumer.ifilter.R;

/**
 * Display screen: the brightness slider, which writes the system setting itself.
 */
public class DisplayPrefHandler extends LifecycleDelegate {

    public DisplayPrefHandler(PreferenceFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState) {
        helper.addPreferencesFromResource(R.xml.pref_display);
    }
}
