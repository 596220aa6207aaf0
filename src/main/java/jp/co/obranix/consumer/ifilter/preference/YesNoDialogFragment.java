package jp.co.obranix.consumer.ifilter.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;

import jp.co.obranix.consumer.ifilter.ars3client.FilterUpdateTask;
import jp.co.obranix.consumer.ifilter.util.DialogCheckTask;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

/**
 * Yes/no dialog of a YesNoPreference. Its target fragment holds the preference. Yes disables the
 * preference and starts its task: a filter update for now_rating_exec and now_auth_exec (the
 * rating reply also brings the registration state), the support report for support_send. The
 * task enables the preference again when it fails.
 */
public class YesNoDialogFragment extends DialogFragment {
    /**
     * The task started last. The settings screen closes its progress dialog when it pauses.
     */
    public static ProgressTask activeTask;

    public static YesNoDialogFragment newInstance(String key) {
        Bundle args = new Bundle();
        args.putString("key", key);
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private DialogPreference getPreference() {
        DialogPreference.TargetFragment target = (DialogPreference.TargetFragment) getTargetFragment();
        return (DialogPreference) target.findPreference(requireArguments().getString("key"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DialogPreference pref = getPreference();
        CharSequence positive = pref.getPositiveButtonText();
        CharSequence negative = pref.getNegativeButtonText();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(pref.getDialogTitle())
                .setMessage(pref.getDialogMessage())
                .setPositiveButton(positive != null ? positive : getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runTask(pref);
                            }
                        })
                .setNegativeButton(negative != null ? negative : getString(android.R.string.cancel), null)
                .create();
    }

    private void runTask(DialogPreference pref) {
        ProgressTask task;
        if ("support_send".equals(pref.getKey())) {
            task = new DialogCheckTask(requireActivity(), pref);
        } else {
            task = new FilterUpdateTask(requireActivity(), pref);
        }
        pref.setEnabled(false);
        activeTask = task;
        task.execute();
    }
}
