package jp.co.obranix.consumer.ifilter.preference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import app.core.CommonSettings;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserSettings;

/**
 * Browser settings: the home page, whose button offers the start page the server set, the client
 * certificates and downloads over VPN.
 */
public class BrowserSettingsFragment extends PreferenceFragmentCompat {
    private static final String DIALOG_TAG = "androidx.preference.PreferenceFragment.DIALOG";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.browser_preferences, rootKey);
        HomepagePreference homepage = findPreference("homepage");
        homepage.setHomepage(ConfigStore.settings.getString(CommonSettings.startpageUrlKey));
        CertItemPreference certs = findPreference("cert_item");
        certs.updateSummary();
        // OK on a certificate URL opens it in the browser, whose download installs it.
        findPreference("cert_download").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) newValue), getContext(), BrowserActivity.class));
                return false;
            }
        });
    }

    /** The browser reads its settings again, so the next new tab opens a home page saved here. */
    @Override
    public void onPause() {
        super.onPause();
        BrowserSettings.getInstance(getContext()).syncSharedPreferences(getContext(), PreferenceManager.getDefaultSharedPreferences(getContext()));
    }

    /**
     * CertItemPreference is a plain DialogPreference, so its list dialog is shown here.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference pref) {
        if (!(pref instanceof CertItemPreference)) {
            super.onDisplayPreferenceDialog(pref);
            return;
        }
        if (getFragmentManager().findFragmentByTag(DIALOG_TAG) != null) return;
        DialogFragment dialog = CertItemPreference.ListDialog.newInstance(pref.getKey());
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), DIALOG_TAG);
    }
}
