/*
 * Base for settings fragments that registers itself with the host MainPreference while attached
 * and forwards onCreate, onPause and onResume to a LifecycleDelegate after the framework call.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;

public class BasePreferenceFragment extends PreferenceFragment {
    protected MainPreference mainPreference;
    /**
     * Never assigned here; a subclass must set it before onCreate, or the forwarding calls fail.
     */
    protected LifecycleDelegate lifecycle;

    @Override
    public void onAttach(Activity activity) {
        // The host activity must be a MainPreference, or this cast throws.
        mainPreference = (MainPreference) activity;
        mainPreference.setCurrentFragment(this);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        mainPreference.setCurrentFragment(null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        lifecycle.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycle.onResume();
    }
}
