/*
 * Handles the password dialog's OK button by reading the typed password and starting the install
 * on the main thread 500 ms later through InstallRunnable.
 */
package jp.co.obranix.consumer.ifilter.clientauth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import jp.co.obranix.consumer.ifilter.R;

class ConfirmListener implements DialogInterface.OnClickListener {
    final CertInstaller installer;
    final Context context;

    ConfirmListener(CertInstaller certInstaller, Context context) {
        this.installer = certInstaller;
        this.context = context;
    }

    public void onClick(DialogInterface dialog, int which) {
        // The dialog closes itself on a button click, so the field is only cleared here.
        installer.dialog = null;
        String password = installer.dialogViews.getTextById(R.id.cert_install_password);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new InstallRunnable(this, password), 500);
    }
}
