/*
 * Settings fragment for the Date and Time header; its constructor installs a DateTimePrefHandler
 * as the lifecycle BasePreferenceFragment drives.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.BasePreferenceFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.DateTimePrefHandler;

public class PreferenceFragmentDateTime extends BasePreferenceFragment {

    public PreferenceFragmentDateTime() {
        lifecycle = new DateTimePrefHandler(this);
    }
}
