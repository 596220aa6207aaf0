/*
 * Settings fragment for the Sound header, backed by a SoundSettingsFragment lifecycle. From
 * Android N, each start checks Do Not Disturb policy access: the first miss opens the system
 * access screen with a rationale toast, and any later miss calls AppWatcher.goHome. From Android Q
 * the first prompt also installs a BlockDecider on AppWatcher that lets the access screens
 * through.
 */
package jp.co.obranix.consumer.ifilter.custom_settings.tablet;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.custom_settings.BasePreferenceFragment;
import jp.co.obranix.consumer.ifilter.custom_settings.SoundSettingsFragment;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class PreferenceFragmentSound extends BasePreferenceFragment {

    public PreferenceFragmentSound() {
        lifecycle = new SoundSettingsFragment(this);
    }

    /**
     * Per-instance flag with default false, so a newly created fragment prompts again.
     */
    boolean settingsPrompted;

    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Skipped entirely when access is granted, so the flag and the decider are only
            // touched while access is missing.
            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                if (settingsPrompted) {
                    AppWatcher.getInstance().goHome();
                } else {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Started from the fragment's context with NEW_TASK, so the access screen runs
                    // outside this activity's task.
                    getContext().startActivity(intent);
                    Notifications.showToast(AppUtil.getString(R.string.toast_do_not_disturb_permission_rationale));
                    settingsPrompted = true;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {   // let the Do Not Disturb access screens through
                        // Only the second argument is set, holding the two Settings activity class
                        // names; every other argument is null. allowBypass is called before the
                        // decider is passed to AppWatcher.setCallback.
                        BlockDecider zenAccessDecider = new BlockDecider(
                                null,
                                new String[]{"com.android.settings.Settings$ZenAccessSettingsActivity", "com.android.settings.SubSettings"},
                                null, null,
                                null);
                        zenAccessDecider.allowBypass();

                        AppWatcher.getInstance().setCallback(zenAccessDecider);
                    }
                }
            }
        }
    }
}
