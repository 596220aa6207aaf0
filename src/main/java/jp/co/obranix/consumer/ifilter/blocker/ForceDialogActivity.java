/*
 * Shows a non-cancelable ConfirmDialog with only a positive button and acts on its answer: request
 * code 1 asks for device administration, and any other code shows the usage access prompt. The
 * activity is a bare host for the dialog, with open and close animations turned off, and it
 * finishes as soon as it is paused. The dialog reports back through onConfirmDialogResult with the
 * same request code it was built with.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import app.core.DeviceInfo;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.ConfirmDialog;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class ForceDialogActivity extends Activity implements ConfirmDialog.ConfirmDialogListener {

    @Override
    public void finish() {
        super.finish();

        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfirmDialogResult(int requestCode, int which) {
        // Only the result value 3 acts; request codes other than 1 and 2 fall through with no
        // action.
        switch (requestCode) {
        // Device admin request
        case 1:
            if (which == 3) {
                // Opens the system prompt to make AdminReceiver a device administrator.
                ComponentName deviceAdmin = new ComponentName(this, AdminReceiver.class);
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
        // Usage access request
        case 2:
            if (which == 3) {
                // The agreement flag is saved before the settings page is opened in a new, cleared
                // task, and the toast call is given a delay of 500.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("usage_stats_agreement", true);
                editor.apply();

                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                Notifications.showToastDelayed(AppUtil.getResourceString(R.string.usage_access_toast), true, 500);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window created there.
        if (DeviceInfo.useAlternateTheme())
            setTheme(R.style.TranslucentAlternate);
        
        super.onCreate(savedInstanceState);

        overridePendingTransition(0, 0);

        // When the activity is recreated, the fragment manager restores the tagged dialog, so
        // showing it again would stack a second copy.
        if (getFragmentManager().findFragmentByTag("force_dialog") != null)
            return;

        // A missing request_code defaults to 1, the device admin prompt.
        int requestCode = getIntent().getIntExtra("request_code", 1);

        ConfirmDialog.Builder builder = new ConfirmDialog.Builder();
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setCancelable(false);
        builder.setPositive(getString(R.string.force_dialog_positive));
        builder.setNegative(null);

        switch (requestCode) {
        case 1:
            builder.setTitle(getString(R.string.device_admin_prompt_title));
            builder.setMessage(getString(R.string.device_admin_prompt_message));
            break;
        default:
            builder.setTitle(getString(R.string.usage_access_title));
            builder.setMessage(AppUtil.getResourceString(R.string.usage_access_message));
            break;
        }

        ConfirmDialog dialog = builder.build(requestCode);
        dialog.show(getFragmentManager(), "force_dialog");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!isFinishing()) {
            finish();
        }
    }
}
