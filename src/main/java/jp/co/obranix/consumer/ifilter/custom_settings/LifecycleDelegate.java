package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockCallback;

/**
 * Behaviour of one tablet settings screen. The screen's BasePreferenceFragment forwards its
 * lifecycle here, and the handler listens to its own preferences.
 */
public abstract class LifecycleDelegate implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    protected final FragmentHelper helper;
    /** Id of the view that holds the screen; kept for the handler. */
    protected int containerId;

    protected LifecycleDelegate(PreferenceFragment fragment) {
        helper = new FragmentHelper(fragment);
    }

    public void onCreate(Bundle savedInstanceState) {
        onCreatePreferences(savedInstanceState);
    }

    /** Loads the screen's preferences and sets up their listeners. */
    public abstract void onCreatePreferences(Bundle savedInstanceState);

    protected void onPause() {
    }

    protected void onResume() {
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    /**
     * An entry that opens a system screen: while blocking is ready, a click goes through the
     * unblock dialog (onPreferenceClick); otherwise the entry opens the screen directly. A
     * preference with an intent still starts it after its click listener, so only one is set.
     */
    protected void bindSystemEntry(Preference entry, Intent direct) {
        if (AppWatcher.getInstance().isBlockingReady()) {
            entry.setIntent(null);
            entry.setOnPreferenceClickListener(this);
        } else {
            entry.setIntent(direct);
            entry.setOnPreferenceClickListener(null);
        }
    }

    /**
     * Lets the settings screens through once the password is given in TemporaryUnblockActivity;
     * MainPreference opens the system screen for requestCode on RESULT_OK.
     */
    protected void requestUnblock(int requestCode) {
        BlockDecider decider = new BlockDecider(
                AppWatcher.getInstance().getSettingsPackages(),
                AppWatcher.getInstance().getBlockActivities(),
                null, new TemporaryUnblockCallback(), null);
        AppWatcher.getInstance().setPendingCallback(decider);

        Intent intent = new Intent(helper.getActivity(), TemporaryUnblockActivity.class);
        intent.putExtra("dialog_title", helper.getString(R.string.MSG_NAGEKASHI));
        intent.putExtra("dialog_message", helper.getString(R.string.MSG_NAGEKASHI_SUBSTANCE));
        intent.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
        intent.putExtra("use_pending_excluder", true);
        intent.putExtra("show_keep_option", false);
        helper.getActivity().startActivityForResult(intent, requestCode);
    }
}
