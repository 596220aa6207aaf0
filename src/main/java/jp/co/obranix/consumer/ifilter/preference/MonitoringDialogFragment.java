package jp.co.obranix.consumer.ifilter.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.Permissions;

/**
 * Asks before a monitoring switch is turned on. Its arguments hold the switch's title
 * (pref_title) and key (pref_key); its target fragment gets the confirmation. OK confirms with
 * code 0 for monitoring_location, which goes on to the location dialog, and with the target's
 * request code for the others, whose missing permissions are then requested (request code 1,
 * as the settings activity handles them).
 */
public class MonitoringDialogFragment extends DialogFragment {

    public interface Callback {
        void onConfirmed(int requestCode, String key);
    }

    public static MonitoringDialogFragment newInstance(Bundle args) {
        MonitoringDialogFragment fragment = new MonitoringDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = requireArguments().getString("pref_title");
        return new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(getString(R.string.monitoring_confirm, title))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void confirm() {
        String key = requireArguments().getString("pref_key");
        boolean location = "monitoring_location".equals(key);
        ((Callback) getTargetFragment()).onConfirmed(location ? 0 : getTargetRequestCode(), key);
        if (location) return;
        // The switch is on now, so the list includes what this kind of monitoring needs.
        String[] permissions = Permissions.getRequiredPermissions(true);
        if (permissions != null) {
            ActivityCompat.requestPermissions(requireActivity(), permissions, 1);
        }
    }
}
