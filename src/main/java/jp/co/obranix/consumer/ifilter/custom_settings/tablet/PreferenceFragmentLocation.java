/*
 * Settings fragment for the Location header; its constructor installs a LocationSettingsFragment
 * as the lifecycle BasePreferenceFragment drives.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.BasePreferenceFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.LocationSettingsFragment;

public class PreferenceFragmentLocation extends BasePreferenceFragment {

    public PreferenceFragmentLocation() {
        lifecycle = new LocationSettingsFragment(this);
    }
}
