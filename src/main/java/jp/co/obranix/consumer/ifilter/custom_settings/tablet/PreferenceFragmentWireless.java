/*
 * Settings fragment for the Wireless header, backed by WirelessSettingsFragment, which receives
 * the id of the container the fragment is inflated into.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.obranix.consumer.ifilter.custom_settings.BasePreferenceFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.WirelessSettingsFragment;

public class PreferenceFragmentWireless extends BasePreferenceFragment {

    public PreferenceFragmentWireless() {
        lifecycle = new WirelessSettingsFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needs a non-null container; the id is passed on before super builds the view, so the
        // lifecycle has it during creation.
        lifecycle.setContainerId(container.getId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
