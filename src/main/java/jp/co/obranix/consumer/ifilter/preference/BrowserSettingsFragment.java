package jp.co.obranix.consumer.ifilter.preference;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.core.CommonSettings;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.R;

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
