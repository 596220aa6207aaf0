/*
 * Either opens the exact-alarm settings page at once, when an unblock is already running, or first
 * starts TemporaryUnblockActivity and opens the page only when that returns RESULT_OK; in every
 * case the activity then finishes.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import app.core.AppContext;
import jp.co.obranix.consumer.ifilter.R;

/**
 * Opens the system's exact-alarm page, which the watcher blocks, after a temporary unblock with
 * the password (or at once while an unblock runs).
 */
public class ExactAlarmUnblockActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppContext.unblockState != 0) {
            openExactAlarmSettings();
            finish();
            return;
        }
        // Only on first creation: after recreation, the dialog started earlier still returns its
        // result here, and starting it again would show a second one.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, TemporaryUnblockActivity.class)
                    .putExtra("dialog_message", getString(R.string.exact_alarm_screen_message))
                    .putExtra("show_keep_option", false), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) openExactAlarmSettings();
        finish();
    }

    private void openExactAlarmSettings() {
        // NO_HISTORY drops the settings page from the back stack once the user leaves it.
        startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
    }
}
