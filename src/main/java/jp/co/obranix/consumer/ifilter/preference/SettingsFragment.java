/*
 * Builds and runs the app's settings screen, whose items and behavior depend on which edition flag
 * is active (ARS, retail or carrier). onCreatePreferences inflates the preference XML, removes the
 * items the edition or feature flags leave out, registers this fragment as change and click
 * listener, and fills summaries from the ConfigStore account and policy stores. A change event
 * with a null value on now_auth_exec or now_rating_exec is a refresh request: it is posted to the
 * main looper and recomputes auth state, remaining time, group name, office check state and device
 * name. Carrier monitoring switches go through a confirmation dialog, a location dialog, then
 * permission and system-settings activities whose results come back through onDialogResult and
 * onActivityResult. Before some system settings screens are opened, a BlockDecider naming those
 * screens' activities is started and handed to the shared AppWatcher instance.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.Calendar;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import permission.PermissionRequestActivity;
import ui.StatusBarStyler;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.StrictTimeManager;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockCallback;
import jp.co.obranix.consumer.ifilter.browser.ActivateInfoActivity;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.PermissionListActivity;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.ConfirmDialogFragment;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import jp.co.obranix.consumer.ifilter.util.Permissions;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

/**
 * Implements the preference and dialog callback interfaces so that preferences,
 * ConfirmDialogFragment and MonitoringDialogFragment report back here; the dialogs find this
 * fragment through setTargetFragment.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
        ConfirmDialogFragment.Callback, MonitoringDialogFragment.Callback {
    /**
     * Time in milliseconds of the last preference dialog tap that was accepted. It starts at 0, so
     * the first tap always passes the 200 ms check.
     */
    private long lastClickTime;
    /**
     * ARS only. The value is boxed so that null can mean "not computed yet". onCreatePreferences
     * resets it to null, so the first updateAuthState(true) counts as a change and applies the
     * enabled state.
     */
    private Boolean lastAuthState;
    /**
     * Retail only. Created in onResume and cleared in onPause, so a now_auth_exec refresh is posted only
     * between those two calls.
     */
    private Runnable refreshRunnable;
    /**
     * Request code for the retail TemporaryUnblockActivity launch. The onActivityResult parameter
     * has the same name, so that method compares against this.requestCode. Carrier code also uses
     * 1, for PermissionRequestActivity, but only under the carrier flag.
     */
    private int requestCode = 1;
    /**
     * Dismissed when not null in onStart and on an OK result for request code 0 under the carrier
     * edition.
     */
    AlertDialog warningDialog;

    /**
     * Derives an enabled flag and a status summary from ARID and AUTH_STATUS, then applies the
     * flag to items that depend on registration. withMessage matters only for ARS, where it
     * decides whether now_rating_exec may be toggled.
     */
    private void updateAuthState(boolean withMessage) {
        boolean enabled;
        String message;
        // An empty ARID counts as unregistered: whatever status is stored, the summary reads
        // invalid and now_auth_exec is disabled.
        if (ConfigStore.account.getString("ARID").length() > 0) {
            // Status 2 is the only status that can enable items. Statuses 0, 4 and any other value
            // disable them with their own message, except under carrier, which shows the invalid
            // text for all of them.
            switch (ConfigStore.account.getInt("AUTH_STATUS")) {
                case 0:
                    enabled = false;
                    message = getString(FeatureFlags.isCarrierEdition() ? R.string.settings_auth_status_invalid : R.string.settings_auth_status_unreg);
                    break;
                case 2:
                    enabled = true;
                    // ARS and carrier keep enabled true. Any other edition starts disabled with an
                    // empty message, which the retail block below then replaces.
                    if(FeatureFlags.isArsEdition()) {
                        message = getString(R.string.settings_auth_status_reg);
                    } else if(FeatureFlags.isCarrierEdition()) {
                        message = getString(R.string.settings_auth_status_reg_restricted_no_license);
                    } else {
                        message = "";
                        enabled = false;
                    }
                    // Retail overrides both the message and the enabled flag that the branch above
                    // set, so retail with status 2 always ends enabled.
                    if(FeatureFlags.isRetailEdition()) {
                        if (FeatureFlags.isOptionLicense()) {
                            message = getString(R.string.settings_auth_status_reg_option);
                        } else {
                            String expireTime = ConfigStore.account.getString("AUTH_EXPIRE_TIME");
                            boolean indefinite = ConfigStore.account.getInt("INDEFINITE_LICENSE") == 1;
                            // Expects AUTH_EXPIRE_TIME to begin with yyyyMMdd digits: characters
                            // 0–4 are the year, 4–6 the month and 6–8 the day. substring or
                            // parseInt throws on a shorter or non-numeric value.
                            int expireYear = Integer.parseInt(expireTime.substring(0, 4));
                            // A year at or past the fixed cutoff, or INDEFINITE_LICENSE equal to
                            // 1, shows the no-expiry text instead of a date.
                            if (expireYear >= 2035 || indefinite) {
                                message = getString(R.string.settings_auth_status_reg_no_license);
                            } else {
                                message = getString(R.string.settings_auth_status_reg_expire_time,
                                        expireTime.substring(0, 4), expireTime.substring(4, 6), expireTime.substring(6, 8));
                            }
                        }
                        enabled = true;
                    }
                    break;
                case 4:
                    enabled = false;
                    message = getString(FeatureFlags.isCarrierEdition() ? R.string.settings_auth_status_invalid : R.string.settings_auth_status_expired);
                    break;
                default:
                    enabled = false;
                    message = getString(FeatureFlags.isCarrierEdition() ? R.string.settings_auth_status_invalid : R.string.settings_auth_status_error);
                    break;
            }
        } else {
            enabled = false;
            message = getString(R.string.settings_auth_status_invalid);
            Preference pref = findPreference("now_auth_exec");
            pref.setEnabled(false);
        }
        findPreference("auth_expire_time").setSummary(message);

        // Under ARS, now_rating_exec changes only when the caller passes withMessage and the state
        // differs from the last one recorded. lastAuthState is updated on every call, including
        // calls that do not touch the item.
        if (FeatureFlags.isArsEdition()) {
            boolean changed = lastAuthState == null || enabled != lastAuthState;
            if (withMessage && changed)
                findPreference("now_rating_exec").setEnabled(enabled);
            lastAuthState = enabled;
        } else {
            Preference list_manual = findPreference("applist_manual_update");
            if(list_manual != null)
                list_manual.setEnabled(enabled);
            Preference pref2 = findPreference("permission_check");
            if(FeatureFlags.isRetailEdition() && pref2 != null)
                pref2.setEnabled(enabled);
            Preference pref3 = findPreference("account_delete");
            if(FeatureFlags.isRetailEdition() && pref3 != null)
                pref3.setEnabled(enabled);
        }
    }

    /**
     * Replaces the summary only when a group name is stored, so an empty name leaves the summary
     * from the XML in place.
     */
    private void updateGroupName(){
        Preference pref = findPreference("group_name");
        String groupName = ConfigStore.policy.getString(AppConstants.KEY_GROUP_NAME);
        if(!groupName.isEmpty()){
            pref.setSummary(groupName);
        }
    }

    /**
     * Monitoring switches are enabled only while the device is registered. The battery item is
     * enabled only while the app is not yet exempt from battery optimizations, so it greys out
     * once the user grants the exemption. Needs getActivity() to be non-null.
     */
    private void updateMonitoringState() {
        boolean enabled = AppUtil.isRegistered();
        findPreference("monitoring_web").setEnabled(enabled);
        findPreference("monitoring_tel").setEnabled(enabled);
        Preference locationPref = findPreference("monitoring_location");
        if(locationPref != null)
            locationPref.setEnabled(enabled);
        Preference batteryPref = findPreference("monitoring_battery_optimizations");
        if(batteryPref != null) {
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            batteryPref.setEnabled(!pm.isIgnoringBatteryOptimizations(getActivity().getPackageName()));
        }
    }

    /**
     * Integer division by 60 truncates, so a USE_TIME of 3599 becomes 59. The result is compared
     * against a daily limit in which 60 * 24 means a whole day.
     */
    private void updateRemainingTime() {
        int useTime = ConfigStore.account.getInt("USE_TIME") / 60;
        findPreference("use_time").setSummary(AppUtil.formatString(R.string.settings_use_time_time, useTime));

        // 1440, the minutes in a day, is the unlimited sentinel. It stays in place when the office
        // check state is 2 or the time limit is switched off.
        int today = 60 * 24;
        if(Browser.checkOffice.getState() != 2 && ConfigStore.policy.getInt(AppConstants.KEY_TIME_LIMIT_ENABLED) == 1) {
            Calendar calendar = AppUtil.toCalendar(StrictTimeManager.getCurrentTime());
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives
            // suffix 0–6; Sunday reads the prefix plus "0". The time comes from StrictTimeManager,
            // not the device clock.
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
            String limitKey = String.format(AppConstants.KEY_TIME_LIMIT_PREFIX + "%d", dayOfWeek);
            today = ConfigStore.policy.getInt(limitKey);
        }

        Preference pref = findPreference("time_remain");
        // A stored limit of exactly 1440 also shows as unlimited. Otherwise use is subtracted and
        // the result clamped at zero: a limit of 90 with 120 used shows 0.
        if (today == 60 * 24) {
            pref.setSummary(R.string.settings_remaining_time_unlimited);
        } else {
            today -= useTime;
            if(today < 0) today = 0;
            pref.setSummary(AppUtil.formatString(R.string.settings_use_time_time, today));
        }
    }

    /**
     * Turning a switch on does not check it here. The switch is checked only when the dialog is
     * confirmed (onConfirmed). Turning it off unchecks at once, calls
     * ResidentService.updateService with 0 and sets monitoring_updated. onPreferenceChange returns
     * false, so these explicit setChecked calls are the only way the switch changes.
     */
    private void onMonitoringToggled(SwitchPreferenceCompat switchPref, boolean enabled) {
        if(enabled) {
            // Closes any monitoring dialog still showing so that a second one is not stacked on
            // top of it.
            dismissFragmentByTag("monitoring_dialog");

            Bundle args = new Bundle();
            args.putString("pref_title", switchPref.getTitle().toString());
            args.putString("pref_key", switchPref.getKey());
            MonitoringDialogFragment dialog = MonitoringDialogFragment.newInstance(args);
            dialog.setTargetFragment(this, 1);
            dialog.show(getFragmentManager(), "monitoring_dialog");
        } else {
            switchPref.setChecked(false);
            ResidentService.updateService(getContext(), 0);
            markMonitoringUpdated();
            // Switching location off also removes the stored monitoring_battery_optimizations
            // value from the default preferences.
            if(switchPref.getKey().equals("monitoring_location")){
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.remove("monitoring_battery_optimizations");
                editor.apply();
            }
        }
    }

    /**
     * Casts whatever fragment carries the tag to DialogFragment; does nothing when none is found.
     */
    private void dismissFragmentByTag(String tag) {
        DialogFragment f = (DialogFragment)getFragmentManager().findFragmentByTag(tag);
        if(f != null)
            f.dismiss();
    }

    /**
     * ACTION_MANAGE_DEFAULT_APPS_SETTINGS needs API 24. Both paths that reach this method start
     * from a default_browser click, and that item keeps its click listener only on N or newer.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void openDefaultBrowserSettings(boolean showMsg) {
        StringBuilder sb = new StringBuilder();
        // showMsg is true when coming back from TemporaryUnblockActivity; it adds an extra line to
        // the toast before the browser selection hint.
        if(showMsg)
            sb.append(getString(R.string.tos_close_confirm)).append('\n');
        sb.append(AppUtil.getResString(R.string.default_browser_select_msg));
        Notifications.showToast(sb);

        Intent intent = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        // FLAG_ACTIVITY_NO_HISTORY keeps the system screen out of the back stack once the user
        // leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * With the resident service running and system protection on, only permission state 1 starts
     * PermissionRequestActivity with request 1. An OK result for that request registers a blocking
     * decider and opens location settings; any other permission state does nothing. Without
     * protection, location settings open directly.
     */
    private void handleLocationSetting() {
        if(ResidentService.isRunning() && ConfigStore.account.getInt(CommonSettings.useSystemProtectKey) == 1){
            if(AppUtil.getPermissionState() == 1){
                Intent request = new Intent(getContext(), PermissionRequestActivity.class);
                startActivityForResult(request, 1);
            }
        } else {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Shows a single-button, non-cancelable dialog. It is built and targeted with request code 0,
     * the code that onDialogResult routes to handleLocationSetting.
     */
    private void showLocationDialog() {
        ConfirmDialogFragment.Builder builder = new ConfirmDialogFragment.Builder();
        builder.setTitle(getString(R.string.monitoring_enable_title));
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setMessage(getString(R.string.monitoring_location_confirm));
        builder.setPositiveText(getString(android.R.string.ok));
        builder.setNegativeText(null);
        builder.setCancelable(false);
        ConfirmDialogFragment dialog = builder.build(0);
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "location_dialog");
    }

    /**
     * apply() writes the flag asynchronously and does not wait for the disk write.
     */
    private void markMonitoringUpdated() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("monitoring_updated", true);
        editor.apply();
    }

    /**
     * Office check state 1 means a virtual subscription and 2 means activated. Every other value
     * shows unactivated and disables the item.
     */
    private void updateCheckOfficeItem() {
        Preference pref = findPreference("check_office");
        switch (Browser.checkOffice.getState()) {
            default:
                pref.setSummary(R.string.check_unactivated_all);
                pref.setEnabled(false);
                break;
            case 1:
                pref.setSummary(R.string.check_virtual_subscription);
                pref.setEnabled(true);
                break;
            case 2:
                pref.setSummary(R.string.check_activated);
                pref.setEnabled(true);
                break;
        }
    }

    /**
     * A non-null name replaces the summary; null keeps the existing one. If the device is
     * registered and KEY_DEVICE_NAME_UNSET is 1 (the default when the key is absent), the title
     * shows not-set and the item stays editable. Otherwise the item ends disabled, with a
     * lock-prefixed title when registered.
     */
    private void updateDeviceName(String name) {
        Preference pref = findPreference("devicename");
        if(pref == null) return;
        if(name != null) {
            pref.setSummary(name);
        }

        if (AppUtil.isRegistered()) {
            if(ConfigStore.policy.getInt(AppConstants.KEY_DEVICE_NAME_UNSET, 1) == 1) {
                pref.setTitle(R.string.device_notset);
                pref.setEnabled(true);
                return;
            }

            // The "lock" prefix marks a title that already has the icon, so repeated refreshes do
            // not stack icons.
            if(pref.getTitle().toString().startsWith("lock")) {
                return;
            }
            // prefix the title with a lock icon
            Drawable icon = getResources().getDrawable(android.R.drawable.ic_lock_idle_lock);
            // ImageSpan draws nothing without bounds, so they are set from the intrinsic size.
            // Alpha 128 makes the icon about half transparent.
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            icon.setAlpha(128);
            SpannableStringBuilder builder = new SpannableStringBuilder()
                    .append("lock")
                    .append(pref.getTitle());
            // The span covers the four placeholder characters, so they render as the icon instead
            // of text.
            builder.setSpan(new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM),
                    0,  "lock".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            pref.setTitle(builder);
        } else {
            pref.setTitle(R.string.device_notset);
        }
        pref.setEnabled(false);
    }

    /**
     * Reloads AppContext.debugMode from the debug_mode preference, keeping the current value if
     * the key is absent. It then closes any running YesNo task dialog, drops the retail refresh
     * runnable so refreshes stop, and closes the carrier monitoring dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppContext.debugMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(
                "debug_mode", AppContext.debugMode);
        if(YesNoDialogFragment.activeTask != null)
            YesNoDialogFragment.activeTask.dismissDialog();
        if(FeatureFlags.isRetailEdition())
            this.refreshRunnable = null;
        if(FeatureFlags.isCarrierEdition())
            dismissFragmentByTag("monitoring_dialog");
    }

    /**
     * Retail recreates the runnable so that now_auth_exec refreshes work again. Carrier re-reads
     * monitoring state, which picks up a battery exemption granted in a system screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(FeatureFlags.isRetailEdition()) {
            this.refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    updateAuthState(false);
                }
            };
        } else if(FeatureFlags.isCarrierEdition()) {
            updateMonitoringState();
        }
    }

    /**
     * Carrier only. If ActivateInfoActivity.show returns true, the method stops there; otherwise
     * any warning dialog is dismissed.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(!FeatureFlags.isCarrierEdition())
            return;

        if(ActivateInfoActivity.show(getActivity(), 0))
            return;

        if(warningDialog != null)
            warningDialog.dismiss();
    }

    /**
     * Returns false for everything except an actual device name change, so the preference does not
     * store the value itself. now_auth_exec and now_rating_exec with a null value are refresh
     * requests. Their work is posted to the main looper and skipped when getActivity() is null.
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object value) {
        // Every branch that reaches handler.post below assigns both variables; the other branches
        // return first.
        Handler handler;
        Runnable r;

        String key = pref.getKey();
        if(key.equals("now_auth_exec") && value == null) {
            handler = new Handler(Looper.getMainLooper());

            // Retail refreshes only through refreshRunnable, which is null outside the onResume–onPause span.
            if(FeatureFlags.isRetailEdition()) {
                if(refreshRunnable != null)
                    handler.post(refreshRunnable);
                return false;
            }
            // The getActivity() check is needed because the posted code runs later, when the
            // fragment may already be detached.
            r = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    updateAuthState(true);

                    if(FeatureFlags.isArsEdition()) {
                        updateCheckOfficeItem();
                        updateDeviceName(null);
                    } else {
                        updateMonitoringState();
                    }
                }
            };
        } else if(key.equals("devicename")) {
            // An empty name is rejected. A name equal to the current device name also returns
            // false, so nothing is stored. Only a real change sets devicename_updated and returns
            // true, so the preference saves it.
            String name = (String)value;
            if(name.isEmpty()) return false;
            String prev = DeviceInfo.getDeviceName(getContext());
            if(!prev.equals(name)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean("devicename_updated", true);
                editor.apply();
                updateDeviceName(name);
                return true;
            } else {
                return false;
            }
        } else if(key.equals("now_rating_exec") && value == null) {
            // Full refresh with withMessage false. Under ARS this records the auth state without
            // toggling now_rating_exec.
            handler = new Handler(Looper.getMainLooper());
            r = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    updateAuthState(false);
                    updateRemainingTime();
                    updateGroupName();
                    updateCheckOfficeItem();
                    updateDeviceName(null);
                }
            };
        } else {
            // Keys starting with monitoring_ go to onMonitoringToggled; all other keys are
            // ignored. Returning false stops the switch from flipping itself.
            if(key.startsWith("monitoring_"))
                onMonitoringToggled((SwitchPreferenceCompat)pref, (Boolean) value);
            return false;
        }
        // Posting defers the refresh until the change dispatch has returned.
        handler.post(r);
        return false;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The theme has to be set before the XML is inflated for the preferences to pick up the
        // tablet style.
        if(DeviceInfo.useWrapTheme()) {
            getActivity().setTheme(R.style.AppTheme_Tablet);
        }
        setPreferencesFromResource(R.xml.app_preferences, rootKey);

        if(FeatureFlags.isRetailEdition()) {
            findPreference("permission_list").setIntent(new Intent(getContext(), PermissionListActivity.class));
        } else if(FeatureFlags.isCarrierEdition()) {
            findPreference("monitoring_web").setOnPreferenceChangeListener(this);
            findPreference("monitoring_tel").setOnPreferenceChangeListener(this);
            findPreference("monitoring_location").setOnPreferenceChangeListener(this);
            findPreference("monitoring_battery_optimizations").setOnPreferenceClickListener(this);
        }

        // minute is used only for the non-ARS use_time summary below.
        int minute = 0;
        Preference pref = findPreference("serial_id");
        // ARS shows ARID as the serial, copyable unless copying is prohibited. The other editions
        // show SERIALID instead.
        if(FeatureFlags.isArsEdition()) {
            String arid = ConfigStore.account.getString("ARID");
            if(!arid.isEmpty()) {
                pref.setSummary(arid);
                if (!AppUtil.isCopyProhibited()) {
                    pref.setCopyingEnabled(true);
                }
            }
            updateGroupName();
        } else {
            pref.setOnPreferenceChangeListener(this);
            pref.setSummary(ConfigStore.account.getString("SERIALID"));
            minute = ConfigStore.account.getInt("USE_TIME") / 60;
            if(FeatureFlags.isRetailEdition()) {
                pref.setCopyingEnabled(true);
            }
        }

        pref = findPreference("use_time");
        pref.setOnPreferenceChangeListener(this);
        // ARS resets lastAuthState so that this first updateAuthState(true) applies the state to
        // now_rating_exec. The other editions fill the use-time summary themselves.
        if(FeatureFlags.isArsEdition()) {
            lastAuthState = null;
            updateAuthState(true);
        } else {
            pref.setSummary(AppUtil.formatString(R.string.settings_use_time_time, minute));
            updateAuthState(false);
        }

        pref = findPreference("application_version");
        pref.setOnPreferenceChangeListener(this);
        // The summary is a fixed build string followed by AppConfig.carrierPrefix.
        pref.setSummary(String.format("%s %s", "2.02.03.0001", AppConfig.carrierPrefix));
        if(FeatureFlags.isRetailEdition()) {
            pref.setCopyingEnabled(true);
        }

        // now_auth_exec is wired for every edition; its refreshes arrive as change events with a
        // null value.
        pref = findPreference("now_auth_exec");
        pref.setOnPreferenceChangeListener(this);

        if(FeatureFlags.isArsEdition()) {
            pref = findPreference("devicename");
            pref.setOnPreferenceChangeListener(this);
            updateDeviceName(DeviceInfo.getDeviceName(getContext()));

            // debug_mode is removed unless the debug menu flag is set; onPause still reads its
            // stored value, with a fallback.
            if(!FeatureFlags.isDebugMenuEnabled()) {
                PreferenceGroup pg = findPreference("category_etc");
                pg.removePreference(findPreference("debug_mode"));
            }

            pref = findPreference("now_rating_exec");
            pref.setOnPreferenceChangeListener(this);

            updateRemainingTime();

            pref = findPreference("privacy_policy");
            Intent i = new Intent(getContext(), BrowserActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse(""));
            pref.setIntent(i);
        } else if(FeatureFlags.isRetailEdition()) {
            // Items removed here are the reason updateAuthState null-checks applist_manual_update
            // and the click handler below checks appList.
            if(!FeatureFlags.isUpdateNotificationEnabled()) {
                PreferenceGroup pg = findPreference("category_etc");
                pg.removePreference(findPreference("update_notification"));
            }

            if(!FeatureFlags.isAppListManualUpdateEnabled()) {
                PreferenceGroup pg = findPreference("category_etc");
                pg.removePreference(findPreference("applist_manual_update"));
            }

            pref = findPreference("transaction_law");
            Intent i = new Intent(getContext(), BrowserActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("http://www.vendor.example/cs/tokutei/"));
            pref.setIntent(i);
        } else if(FeatureFlags.isCarrierEdition()) {
            // Carrier appends a note about native apps to the log-send dialog text and removes
            // serial_id from the app info category.
            YesNoPreference ynp = findPreference("support_send");
            ynp.setDialogMessage(getString(R.string.l_log_send_title) + getString(R.string.l_log_send_unsupported_native_apps));

            PreferenceGroup pg = findPreference("category_app_info");
            pg.removePreference(findPreference("serial_id"));
        }

        // Below API 24 the default_browser item is removed, so onPreferenceClick only ever sees it
        // on N or newer.
        if(FeatureFlags.isRetailEdition() || FeatureFlags.isCarrierEdition()) {
            pref = findPreference("default_browser");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pref.setOnPreferenceClickListener(this);
            } else {
                PreferenceGroup pg = findPreference("category_etc");
                pg.removePreference(pref);
            }

            // The privacy policy opens in the in-app BrowserActivity with a different address for
            // each edition.
            pref = findPreference("privacy_policy");
            Intent i = new Intent(getContext(), BrowserActivity.class)
                    .setAction(Intent.ACTION_VIEW);

            if(FeatureFlags.isRetailEdition()) {
                i.setData(Uri.parse("http://www.vendor.example/policy/app/cs/if/android/"));
            } else {
                i.setData(Uri.parse("https://partner.example/r?cmcd=4100054335"));
            }
            if(FeatureFlags.isCarrierEdition()) {
                // With the wrap theme, carrier tells the hosting WrapPreferenceActivity to
                // suppress resident handling before it leaves. Returning false lets the attached
                // intent launch as usual.
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if(DeviceInfo.useWrapTheme())
                            ((WrapPreferenceActivity)getActivity()).setSuppressResident(true);
                        return false;
                    }
                });
            }

            pref.setIntent(i);
        }

        // The licenses item opens the OSS licenses list; its title is set statically before the
        // list opens.
        findPreference("license_view").setIntent(new Intent(getContext(), OssLicensesMenuActivity.class));
        OssLicensesMenuActivity.setActivityTitle(getString(R.string.settings_licenses_view));

        if(FeatureFlags.isArsEdition()) {
            updateCheckOfficeItem();
        }

        if(DeviceInfo.useWrapTheme())
            new StatusBarStyler(getActivity().getWindow()).apply(null, false, null, false);

        if(FeatureFlags.isRetailEdition()){
            // Account deletion is enabled only for a registered device and opens BrowserActivity
            // with a custom action string.
            Preference delete = findPreference("account_delete");
            delete.setEnabled(AppUtil.isRegistered());
            Intent i = new Intent(getContext(), BrowserActivity.class);
            i.setAction("ACTION_INTENT.ACCOUNT_DELETE");
            delete.setIntent(i);

            // Uploads the installed apps to the server as the watcher's sync does, with its result.
            Preference appList = findPreference("applist_manual_update");
            if(appList != null) {
                appList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // syncAll(true) runs inside doInBackground and its Boolean result goes
                        // back to ProgressTask. Returning true marks the click as handled.
                        new ProgressTask(getActivity(), getText(R.string.applist_updating),
                                getText(R.string.applist_updated), getText(R.string.generic_failure)) {
                            @Override
                            protected Boolean doInBackground(Integer... params) {
                                return AppWatcher.getInstance().syncAll(true);
                            }
                        }.execute();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * ARS handles no clicks here. On retail below Q, a default_browser click with system
     * protection on, the service running and the device registered starts a BlockDecider built
     * from two settings activity names and a TemporaryUnblockCallback. That decider is set as
     * AppWatcher's pending callback, then TemporaryUnblockActivity opens. An OK result there makes
     * onActivityResult open the default apps screen; otherwise that screen opens at once.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {
        if(FeatureFlags.isArsEdition())
            return false;

        if(FeatureFlags.isRetailEdition() && pref.getKey().equals("default_browser")) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ConfigStore.account.getInt(CommonSettings.useSystemProtectKey, 0) != 0 &&
                    ResidentService.isRunning() && AppUtil.isRegistered()) {
                BlockDecider decider = new BlockDecider(null,
                        new String[]{
                                "com.android.settings.Settings$AdvancedAppsActivity",
                                "com.android.settings.SubSettings"}, null, new TemporaryUnblockCallback(), null);
                decider.start();
                AppWatcher.getInstance().setPendingCallback(decider);
                Intent i = new Intent(getContext(), TemporaryUnblockActivity.class);
                i.putExtra("dialog_title", getString(R.string.browser_permission_title));
                i.putExtra("dialog_message", getString(R.string.browser_permission_msg));
                i.putExtra("dialog_icon_attr", android.R.attr.alertDialogIcon);
                i.putExtra("use_pending_excluder", true);
                i.putExtra("show_keep_option", false);
                i.putExtra("show_success_toast", false);
                startActivityForResult(i, requestCode);
                return false;
            }
            openDefaultBrowserSettings(false);
            return false;
        }

        BlockDecider decider = null;
        // Carrier opens the system screen first. Below API 26 the battery path stops without a
        // decider. Otherwise each path builds a decider from the activity names shown on that
        // screen.
        if(FeatureFlags.isCarrierEdition() && pref.getKey().equals("monitoring_battery_optimizations")) {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return false;
            decider = new BlockDecider(null, new String[] {
                    "com.android.settings.Settings$PackageDisplayListSettingsActivity",
                    "com.sonymobile.superstamina.BatteryOptimizationDialog"}, null, null);
        } else if(FeatureFlags.isCarrierEdition() && pref.getKey().equals("default_browser")) {
            Intent i = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
            );
            startActivity(i);
            decider = new BlockDecider(null, new String[] {
                    "com.android.settings.Settings$AdvancedAppsActivity",
                    "com.android.settings.SubSettings"}, null, null);
        }

        // The decider is started and installed with blockingFlag only after the system screen has
        // been launched.
        if(decider != null) {
            decider.start();
            AppWatcher.getInstance().setCallbackWithFlags(decider, AppWatcher.blockingFlag);
        }

        return false;
    }

    /**
     * Carrier only. Request 0 comes from the location dialog and leads to handleLocationSetting.
     * Request 1 starts PermissionRequestActivity with request 2, whose OK result is handled in
     * onActivityResult.
     */
    @Override
    public void onDialogResult(int requestCode, int which, Bundle args) {
        if(!FeatureFlags.isCarrierEdition())
            return;

        switch (requestCode) {
            case 0: // location dialog
                handleLocationSetting();
                break;
            case 1:
                Intent request = new Intent(getContext(), PermissionRequestActivity.class);
                startActivityForResult(request, 2);
        }
    }

    /**
     * key must name a SwitchPreferenceCompat, and the switch is checked only now, once confirmed.
     * Request 0 then shows the location dialog; any other code only checks the switch.
     */
    @Override
    public void onConfirmed(int requestCode, String key) {
        ((SwitchPreferenceCompat)findPreference(key)).setChecked(true);
        switch (requestCode) {
            case 0:
                showLocationDialog();
                break;
        }
    }

    /**
     * YesNoPreference gets its own dialog fragment, tagged with the preference key and targeted at
     * this fragment; all other types use the default dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference pref) {
        // ignore taps repeated within 200 ms
        long current = System.currentTimeMillis();
        if(current - lastClickTime < 200) return;
        lastClickTime = current;

        if(pref instanceof YesNoPreference) {
            YesNoDialogFragment f = YesNoDialogFragment.newInstance(pref.getKey());
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), pref.getKey());
        } else {
            super.onDisplayPreferenceDialog(pref);
        }
    }

    /**
     * ARS returns before calling super. Retail opens the default apps screen with the extra
     * message on an OK result for this.requestCode. Carrier request 0 dismisses the warning and,
     * if registered, asks for runtime permissions. Request 1 installs a blocking decider and opens
     * location settings. Request 2 does the same for app settings and then finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(FeatureFlags.isArsEdition()) {
            return;
        }

        if(FeatureFlags.isRetailEdition() && resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            openDefaultBrowserSettings(true);
        }

        if(FeatureFlags.isCarrierEdition() && requestCode == 0) {
            if(resultCode == Activity.RESULT_OK) {
                if(warningDialog != null)
                    warningDialog.dismiss();
                if(!(AppUtil.isRegistered()))
                    return;

                // A null list means there is nothing to request. The request is sent through the
                // activity, so its result reaches the activity, not this fragment.
                String[] permissions = Permissions.getRequiredPermissions(true);
                if(permissions != null) {
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1);
                }
            }
        } else if(FeatureFlags.isCarrierEdition() && requestCode == 1) {
            if(resultCode == Activity.RESULT_OK) {
                BlockDecider decider = new BlockDecider(AppWatcher.getInstance().getSettingsPackages(), AppWatcher.getInstance().getBlockActivities(),
                        null, null);
                AppWatcher.getInstance().setCallbackWithFlags(decider, AppWatcher.blockingFlag);
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else if(FeatureFlags.isCarrierEdition() && requestCode == 2) {
            if(resultCode == Activity.RESULT_OK) {
                // Clears the previous callback before the new decider is installed.
                AppWatcher.getInstance().setCallback(null);
                BlockDecider decider = new BlockDecider(AppWatcher.getInstance().getSettingsPackages(), AppWatcher.getInstance().getBlockActivities(),
                        null, null);
                AppWatcher.getInstance().setCallbackWithFlags(decider, AppWatcher.blockingFlag);

                Permissions.openAppSettings(getActivity());
                // Finishes the hosting activity right after the app settings screen is launched.
                getActivity().finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
