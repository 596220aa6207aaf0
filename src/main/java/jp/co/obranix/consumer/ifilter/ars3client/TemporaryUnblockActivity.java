/*
 * Hosts the password dialog that temporarily lifts blocking. Intent extras configure the dialog,
 * and the dialog calls unblock with the password and keep choice. On an accepted password unblock
 * sets AppContext.unblockState to 1 or 2, adjusts the AppWatcher callback, updates the resident
 * service and finishes with RESULT_OK; otherwise it finishes with RESULT_CANCELED. Launching while
 * an unblock is already active cancels it instead of showing the dialog.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import app.core.AppContext;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class TemporaryUnblockActivity extends Activity {
    private boolean showSuccessToast;
    private boolean usePendingExcluder;

    private void showDialog(Intent startIntent) {
        // The success toast is on and the pending excluder off unless the extras say otherwise.
        showSuccessToast = startIntent.getBooleanExtra("show_success_toast", true);
        usePendingExcluder = startIntent.getBooleanExtra("use_pending_excluder", false);
        TemporaryUnblockDialog.Builder builder = new TemporaryUnblockDialog.Builder();
        if (startIntent.getStringExtra("dialog_title") != null) {
            builder.setTitle(startIntent.getStringExtra("dialog_title"));
        }
        if (startIntent.getStringExtra("dialog_message") != null) {
            builder.setMessage(startIntent.getStringExtra("dialog_message"));
        }
        // -1 means no icon; the dialog only applies values other than -1.
        builder.setIcon(startIntent.getIntExtra("dialog_icon", -1));
        builder.setIconAttr(startIntent.getIntExtra("dialog_icon_attr", -1));
        builder.setShowKeepOption(startIntent.getBooleanExtra("show_keep_option", true));
        // The tag lets onCreate and onNewIntent find a dialog that is already showing.
        builder.build().show(getFragmentManager(), "temporary_unblock_dialog");
    }

    /**
     * Ends any temporary unblock: state 0, a recheck by AppWatcher, a toast and a service update.
     */
    public static void resetUnblock() {
        AppContext.unblockState = 0;
        AppWatcher.getInstance().requestRecheck();
        Notifications.showToastRes(R.string.message_not_unblocking);
        ResidentService.updateService(AppContext.context, 0);
    }

    protected void unblock(final boolean keepChecked, final String password) {
        new PasswordCheckThread(this, password) {
            @Override
            protected void onResult(int result) {
                // Result 1 means the password was accepted; any other value cancels.
                if (result == 1) {
                    if (keepChecked) {
                        // State 2 is used when the keep option is chosen and state 1 otherwise.
                        AppContext.unblockState = 2;
                        if (TemporaryUnblockActivity.this.showSuccessToast) {
                            Notifications.showToastRes(R.string.message_unblocking_keep);
                        }
                    } else {
                        AppContext.unblockState = 1;
                        if (TemporaryUnblockActivity.this.showSuccessToast) {
                            Notifications.showToastRes(R.string.message_unblocking);
                        }
                    }
                    // The pending excluder restores the AppWatcher callback; without it the
                    // callback is cleared.
                    if (TemporaryUnblockActivity.this.usePendingExcluder) {
                        AppWatcher.getInstance().restoreCallback();
                    } else {
                        AppWatcher.getInstance().setCallback(null);
                    }
                    ResidentService.updateService(TemporaryUnblockActivity.this, 0);
                    TemporaryUnblockActivity.this.setResult(RESULT_OK);
                } else {
                    TemporaryUnblockActivity.this.setResult(RESULT_CANCELED);
                }
                super.onResult(result);
                // The activity finishes whatever the result, after the result code is set.
                TemporaryUnblockActivity.this.finish();
            }
        }.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        // A launch while unblocked toggles the unblock off and closes at once.
        if (AppContext.unblockState != 0) {
            resetUnblock();
            finish();
            return;
        }
        // After recreation the fragment manager restores the dialog itself, so a second one is not
        // added.
        if (getFragmentManager().findFragmentByTag("temporary_unblock_dialog") == null) {
            showDialog(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent replaces any showing dialog so that the newest extras take effect.
        Fragment dialog = getFragmentManager().findFragmentByTag("temporary_unblock_dialog");
        if (dialog != null) {
            getFragmentManager().beginTransaction().remove(dialog).commit();
        }
        showDialog(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Suppresses the exit animation, as onCreate does for the entry animation.
        overridePendingTransition(0, 0);
    }
}
