/*
 * Shows and deletes installed client certificates through CertManager. The summary is rebuilt from
 * CertManager.listCerts, and ListDialog reads the same list when it opens, lets one entry be
 * picked, and on Delete removes it by id before refreshing the summary.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import app.cert.CertManager;
import jp.co.obranix.consumer.ifilter.R;

/**
 * The installed client certificates: the summary lists them, and the dialog (ListDialog, shown by
 * the settings fragment) deletes the one chosen.
 */
public class CertItemPreference extends DialogPreference {

    public CertItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Names of the installed certificates, one a line, newest first. */
    void updateSummary() {
        CertManager.CertInfo[] certs = CertManager.listCerts();
        // A null list shows the cert_none text; an empty array instead gives an empty summary.
        if (certs == null) {
            setSummary(R.string.cert_none);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (CertManager.CertInfo cert : certs) {
            // A newline goes before each name but the first, so there is no trailing break.
            if (sb.length() > 0) sb.append('\n');
            sb.append(cert.name);
        }
        setSummary(sb);
    }

    /**
     * Lists the certificates to choose one; Delete removes it. With none installed it says so.
     */
    public static class ListDialog extends PreferenceDialogFragmentCompat {
        /**
         * The list read when the dialog was built; deletion indexes into this array, not a fresh
         * list.
         */
        private CertManager.CertInfo[] certs;
        /**
         * Index of the picked entry, -1 while nothing is picked.
         */
        private int chosen = -1;

        /**
         * The key lets PreferenceDialogFragmentCompat find the preference again through
         * getPreference.
         */
        static ListDialog newInstance(String key) {
            Bundle args = new Bundle();
            args.putString(ARG_KEY, key);
            ListDialog dialog = new ListDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
            certs = CertManager.listCerts();
            if (certs == null) {
                builder.setMessage(R.string.cert_none);
                // Without certificates only the message shows and the negative button is removed.
                builder.setNegativeButton(null, null);
                return;
            }
            String[] names = new String[certs.length];
            for (int i = 0; i < certs.length; i++) names[i] = certs[i].name;
            // chosen preselects the last pick, or nothing at -1, and is updated on each tap;
            // tapping an item doesn't close the dialog.
            builder.setSingleChoiceItems(names, chosen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    chosen = which;
                }
            });
            builder.setPositiveButton(R.string.cert_delete, this);
        }

        @Override
        public void onDialogClosed(boolean positiveResult) {
            // Nothing happens unless Delete was pressed with an entry picked; Delete with chosen
            // still -1 does nothing.
            if (!positiveResult || certs == null || chosen < 0) return;
            CertManager.deleteCert(certs[chosen].id);
            ((CertItemPreference) getPreference()).updateSummary();
        }
    }
}
