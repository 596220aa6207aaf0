/*
 * Settings fragment for the Display header; its constructor installs a DisplayPrefHandler as the
 * lifecycle that BasePreferenceFragment drives.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.BasePreferenceFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.DisplayPrefHandler;

public class PreferenceFragmentDisplay extends BasePreferenceFragment {

    public PreferenceFragmentDisplay() {
        lifecycle = new DisplayPrefHandler(this);
    }
}
