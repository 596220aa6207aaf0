/*
 * Receives a PKCS#12 file opened with a VIEW intent, reads its bytes, asks for the file's password
 * in a dialog and installs the certificate through an InstallTask. onCreate loads the bytes into
 * certBytes and either finishes at once or calls showCertDialog; the OK button goes through
 * ConfirmListener and InstallRunnable, which create the task that reads certBytes and the
 * password. The dialog, the task and the inflated password view are kept in fields so that a wrong
 * password can reopen the same view with an error, and so onPause can dismiss whatever is showing.
 * Each path ends in finish.
 */
package jp.co.obranix.consumer.ifilter.clientauth;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;

import app.cert.CertManager;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.WrapActivity;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

public class CertInstaller extends WrapActivity {
    /**
     * The password dialog on screen, or null; the button handlers clear it before finishing so
     * onPause finds nothing to dismiss.
     */
    AlertDialog dialog = null;
    final DialogViews dialogViews = new DialogViews();
    /**
     * Set by InstallRunnable after the OK button's delayed start, and kept so its progress dialog
     * can be dismissed from here.
     */
    InstallTask installTask = null;

    /**
     * Whole file contents; stays null if opening or reading throws, because it is assigned only
     * after the full read.
     */
    private byte[] certBytes = null;

    private boolean fromDownload = false;

    private void showToastAndFinish(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        finish();
    }

    private void showToastAndFinish(int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero resources turn off the transition animation, here and again in onPause.
        overridePendingTransition(0, 0);
        // An empty HDID value ends the activity with the re-authentication message before any file
        // is read.
        if (ConfigStore.INSTANCE.getString("HDID").length() == 0) {
            showToastAndFinish(AppUtil.getText(R.string.require_reauth));
            return;
        }
        Intent intent = getIntent();
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        boolean downloaded = false;
        if (intent != null) {
            downloaded = intent.getBooleanExtra("from_download", false);
        }
        fromDownload = downloaded;
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            String mimeType = intent.getType();
            if (uri != null && mimeType != null) {
                InputStream is = null;
                try {
                    is = getContentResolver().openInputStream(uri);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Copies in 1024-byte chunks; read returns -1 at end of stream, and a result
                    // of 0 also ends the loop.
                    byte[] buffer = new byte[1024];
                    do {
                        int r = is.read(buffer);
                        if (r <= 0) {
                            break;
                        }
                        baos.write(buffer, 0, r);
                    } while(true);
                    baos.flush();
                    certBytes = baos.toByteArray();
                } catch(Exception ignored) {
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // Only the PKCS#12 MIME type goes on; another type, a missing URI or type, or a
                // failed read falls through to the silent finish below.
                if (certBytes != null && "application/x-pkcs12".equals(mimeType)) {
                    // A full certificate store is caught before asking for the password, so the
                    // user never types it in vain.
                    if (CertManager.isFull()) {
                        showToastAndFinish(R.string.cert_full);
                        return;
                    } else {
                        showCertDialog();
                        return;
                    }
                }
            }
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
        // Leaving the screen abandons the install: both dialogs close and the activity finishes.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (installTask != null) {
            installTask.dismissDialog();
            installTask = null;
        }
        finish();
    }

    /**
     * Builds a new AlertDialog each time but reuses one inflated view, so the password field and
     * the error text set by InstallTask carry over to a retry.
     */
    private void showCertDialog() {
        View certView = dialogViews.getView();
        if (certView == null) {
            certView = View.inflate(this, R.layout.cert_install, null);
            dialogViews.setView(certView);
            // The download prefix is added only on first inflation; a reused view already carries
            // it.
            if (fromDownload) {
                dialogViews.setTextById(R.id.cert_install_password_description,
                        AppUtil.getString(R.string.cert_install_password_prefix_for_downloaded)
                        + AppUtil.getString(R.string.cert_install_password_description));
            }
        } else {
            // A view can have only one parent and the old dialog may still hold it, so it is
            // detached before going into the new dialog.
            ViewGroup parent = (ViewGroup)certView.getParent();
            if (parent != null) {
                parent.removeView(certView);
            }
        }
        // Closes any earlier dialog and the task's progress dialog so only the new dialog remains
        // on screen.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if(installTask != null){
            installTask.dismissDialog();
            installTask = null;
        }
        dialog = new AlertDialog.Builder(this).setView(certView).setTitle(AppUtil.getText(R.string.cert_input_title))
                .setPositiveButton(android.R.string.ok, new ConfirmListener(this, this))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CertInstaller.this.dialog = null;
                        showToastAndFinish(R.string.cancel);
                    }
                }).create();
        // Back cancels the same way as the Cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                CertInstaller.this.dialog = null;
                showToastAndFinish(R.string.cancel);
            }
        });
        dialog.show();
    }

    /**
     * Loads and adds the certificate in doInBackground and keeps the outcome in resultCode, which
     * onPostExecute turns into a retry, a toast or success; 0 means success.
     */
    class InstallTask extends ProgressTask {
        private String certPassword;
        private int resultCode;    // 1 パスワード間違い 2 証明書登録時に満杯が発覚 3 不明なエラー

        InstallTask(Context context, String password) {
            super(context,
                    CertInstaller.this.getString(R.string.cert_installing),
                    CertInstaller.this.getString(R.string.cert_installing_comment),
                    CertInstaller.this.getString(R.string.cert_install_failed));
            certPassword = password;
            resultCode = 0;
        }

        protected Boolean doInBackground(Integer... params) {
            // A null key store is reported as code 1, which sends the user back to the password
            // dialog.
            KeyStore keyStore = CertManager.loadKeyStore(certBytes, certPassword);
            if (keyStore == null) {
                resultCode = 1;
                return null;
            } else {
                // Any nonzero code from addCert makes the result false; only 0 returns true.
                resultCode = CertManager.addCert(keyStore);
                if (resultCode != 0) {
                    return false;
                }
                return true;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Touching outside the progress dialog does not dismiss it while the install runs.
            mDialog.setCanceledOnTouchOutside(false);
        }

        protected void onPostExecute(Boolean result) {
            // Other codes (4, any other error) fall through to the failure toast and finish below.
            if (resultCode != 0) {
                if (resultCode == 1) {
                    // Code 1: the progress dialog goes, the password field is emptied, the error
                    // line is shown and the same view is reopened for another try.
                    super.dismissDialog();
                    dialogViews.setTextById(R.id.cert_install_password, "");
                    dialogViews.showError(R.string.cert_installed_password_error);
                    showCertDialog();
                    return;
                } else if (resultCode == 2) {
                    showToastAndFinish(R.string.cert_full);
                    return;
                } else if (resultCode == 3) {
                    showToastAndFinish(R.string.cert_install_failed);
                    return;
                }
            } else {
                // On success a WebView is created with the task's context, then the static call
                // clears remembered client certificate choices; null passes no completion
                // callback.
                new WebView(mContext);
                WebView.clearClientCertPreferences(null);
            }
            // Runs the base ProgressTask handling with the result before the activity finishes.
            super.onPostExecute(result);
            finish();
        }

    }

}
