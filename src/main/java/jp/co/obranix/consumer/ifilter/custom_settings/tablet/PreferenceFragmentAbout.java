/*
 * Settings fragment for the About header; its constructor installs an AboutPrefHandler as the
 * lifecycle that BasePreferenceFragment drives.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.AboutPrefHandler;
import jp.co.obranix.consumer.ifilter.custom_settings.BasePreferenceFragment;

public class PreferenceFragmentAbout extends BasePreferenceFragment {

    public PreferenceFragmentAbout() {
        lifecycle = new AboutPrefHandler(this);
    }
}
