package jp.co.obranix.consumer.ifilter.custom_settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * What a settings handler uses of its fragment, including the context calls PreferenceFragment
 * has no shortcut for. Valid while the fragment is attached.
 */
public class FragmentHelper {
    private final PreferenceFragment fragment;

    public FragmentHelper(PreferenceFragment fragment) {
        this.fragment = fragment;
    }

    public void addPreferencesFromResource(int resId) {
        fragment.addPreferencesFromResource(resId);
    }

    public Preference findPreference(String key) {
        return fragment.findPreference(key);
    }

    public Activity getActivity() {
        return fragment.getActivity();
    }

    public Context getContext() {
        return fragment.getActivity();
    }

    public ContentResolver getContentResolver() {
        return fragment.getActivity().getContentResolver();
    }

    public Object getSystemService(String name) {
        return fragment.getActivity().getSystemService(name);
    }

    public String getString(int resId) {
        return fragment.getString(resId);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        fragment.getActivity().registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        fragment.getActivity().unregisterReceiver(receiver);
    }
}
