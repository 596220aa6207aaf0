package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import jp.co.obranix.consumer.ifilter.custom_settings.BasePreferenceFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.LocationPrefHandler;

/**
 * Location screen; its behaviour comes from LocationPrefHandler.
 */
public class PreferenceFragmentLocation extends BasePreferenceFragment {

    public PreferenceFragmentLocation() {
        lifecycle = new LocationPrefHandler(this);
    }
}
