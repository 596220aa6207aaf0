package jp.co.obranix.consumer.ifilter.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;

/** The settings screen: device name, monitoring switches and the licences link. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private ApplicationPreferencesActivity activity;

    private SettingsFragment open() {
        activity = Robolectric.setupActivity(ApplicationPreferencesActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    private static void register() {
        ConfigStore.common.putString("ARID", "0123456789abcdef0123456789abcdef");
        ConfigStore.common.putInt("AUTH_STATUS", 2);
        ConfigStore.common.putString("AUTH_EXPIRE_TIME", "20301231");
    }

    @After
    public void reset() {
        FeatureFlags.edition = "consumer";
        ConfigStore.common.clear();
    }

    @Test
    public void deviceNameIsSavedAndShown() {
        FeatureFlags.edition = "soho";
        register();
        EditTextPreference pref = open().findPreference("devicename");
        // What the edit dialog does on OK.
        if (pref.callChangeListener("Kid tablet")) pref.setText("Kid tablet");
        assertEquals("Kid tablet", DeviceInfo.getDeviceName(activity));
        assertEquals("Kid tablet", pref.getSummary().toString());
    }

    @Test
    public void monitoringSwitchAsksForItsPermissionAndIsSaved() {
        FeatureFlags.edition = "carrier";
        register();
        SettingsFragment fragment = open();
        fragment.findPreference("monitoring_web").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("monitoring_dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("monitoring_web", false));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
    }

    @Test
    public void licencesLinkOpensTheLicencesScreen() {
        Preference pref = open().findPreference("license_view");
        pref.performClick();
        assertEquals(OssLicensesMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
