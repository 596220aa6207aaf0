/*
 * Runs a background polling loop that watches the foreground activity and, depending on per-app
 * rules, usage limits, system-protection and login settings, covers it with a block screen, a
 * permission warning, a device-admin prompt or a redirect to settings. The singleton built by
 * getInstance picks the activity and permission checkers for the device in its constructor and
 * fills the whitelists and activity maps once. startWatching starts at most one worker thread. A
 * one-shot screen-off receiver and a later screen-on receiver stop that thread when the screen
 * stays off, and hand over to ResidentService when it comes back on. Other components steer the
 * loop through requestRecheck, setWakeFlag and the block callback, and syncAll keeps the local
 * rule store and the server upload in step through persisted flag bits.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.ActivityOptions;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.custom_settings.tablet.MainPreference;
import jp.co.obranix.consumer.ifilter.service.AccessibilityBlockService;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import talvirel.BrowserUtil;
import talvirel.HomeAppChecker;
import talvirel.TalviRelChecker;
import flags.FeatureFlags;
import debug.DebugConfig;
import http.HttpRequest;
import phonesettings.SettingsActivity;
import phonesettings.TargetDeviceSettingsActivity;

public class AppWatcher{
    /**
     * Bit mask tested against blockFlags in onScreenOff on legacy builds. With the value 1, a
     * callback set with bit 0 in its flags is dropped when the screen turns off.
     */
    public static int blockingFlag = 1;
    private static final String TAG = "AppWatchThread";
    public static final CharSequence[] usageStatsKeys = new CharSequence[] {"TASK", "USAGE_STATS", "USAGE_STATS_N", "USAGE_STATS_Q", "TV"};
    private boolean safeMode = false;
    /**
     * Lock that serializes syncAppDatabase, so that two uploads of the rule store never run at the
     * same time.
     */
    private final Object monitor;
    /**
     * Rule database consulted on every filtering pass. The constructor always creates it, but
     * several public methods still return a neutral value when it is null.
     */
    private AppInfoStore ruleStore;
    /**
     * Set by setWakeFlag, for example after a successful upload. The watch loop passes it once to
     * the rating gate and then resets it to FALSE under wakeFlagLock, so each set is seen by
     * exactly one pass.
     */
    private Boolean wakeFlag;
    /**
     * Set by requestRecheck and consumed by the watch loop. It makes a pass evaluate the top
     * activity even when the checker reports no change (state 0 or 1).
     */
    private Boolean recheckFlag;
    // The two flags above are guarded by these, as the flags themselves are reassigned.
    private final Object wakeFlagLock = new Object(), recheckLock = new Object();
    private final Context context;
    /**
     * All values are milliseconds. pollInterval is the normal sleep between passes,
     * postBlockInterval the sleep after a block or admin action, urlWaitInterval the sleep while
     * waiting for a URL, and settingsBlockInterval the sleep after the in-app browser recheck.
     */
    private int pollInterval, postBlockInterval, urlWaitInterval, settingsBlockInterval;
    /**
     * urlWaitTime counts the milliseconds spent waiting for a URL. screenOffCountdown is -1 when
     * idle, positive while counting down after a screen-off broadcast, and 0 once the loop has
     * stopped because the screen stayed off.
     */
    private int urlWaitTime, screenOffCountdown;
    /**
     * Package name of the most recent check result whose state was 2.
     */
    private String lastBlockedPackage;
    /**
     * blockCallback is asked about each evaluated top activity. pendingCallback holds a decider
     * that restoreCallback installs later.
     */
    private BlockDecider blockCallback, pendingCallback;
    /**
     * Flags passed with the callback. They are stored only on legacy builds and read by
     * onScreenOff.
     */
    private int blockFlags;
    /**
     * Result of the last usage-schedule check. The loop compares it with the previous value to
     * detect a newly started limit.
     */
    private boolean usageLimited;
    /**
     * Non-null while a watch loop runs. The thread sets it back to null as its last step, which
     * lets startWatching create a new one.
     */
    private Thread watchThread;
    /**
     * The screen-off receiver most recently registered, kept so that the watch loop can unregister
     * it when monitoring stops.
     */
    private BroadcastReceiver screenOffReceiver;
    /**
     * systemWhitelist holds package names and activityWhitelist holds activity class names that
     * are never blocked by rule. uninstallerActivities holds class names that get type 4 when
     * system protection is on.
     */
    private HashSet<String> systemWhitelist,activityWhitelist, uninstallerActivities;
    /**
     * settingsPackages lists the installed packages from a candidate list.
     * redirectedSettingsActivities lists class names that isRedirectedSettingsScreen treats as
     * settings screens on legacy builds.
     */
    private ArrayList<String> settingsPackages,redirectedSettingsActivities;
    /**
     * settingsActivities are settings screens that stay reachable and are not redirected.
     * browserPackages marks packages for the SpecialBrowser extra.
     */
    private HashSet<String> settingsActivities,systemUiPackages,browserPackages;
    /**
     * Package to activity class to category codes. The codes are filtered through the category
     * mask before use.
     */
    private HashMap<String,HashMap<String,int[]>> browserCategories;
    /**
     * Package to activity class to the package of another app. That app's rule decides whether the
     * activity is redirected as type 9.
     */
    private HashMap<String,HashMap<String,String>> browserRedirects;
    /**
     * Activities that are not treated as the home app even when their package is a home package.
     */
    private HashMap<String,HashSet<String>> searchActivities;
    private ActivityChecker activityChecker;
    /**
     * Package to activity classes that, on modern builds, wait for an accessibility-reported URL
     * before a type 7 block.
     */
    private HashMap<String,HashSet<String>> exemptActivities;
    private DeviceAdminChecker deviceAdminChecker;
    private HomeAppChecker homeChecker;
    private ScheduleChecker usageMonitor;
    /**
     * Each guard reports a permission or setting state and can open the matching settings screen.
     * On legacy builds usageStatsGuard may stay null.
     */
    private AccessChecker usageStatsGuard,overlayGuard,accessibilityGuard;
    private PackageManager packageManager;
    /**
     * Settings intent action used for the legacy redirect. It is set only on legacy builds.
     */
    private String settingsAction;
    private static AppWatcher instance;
    /**
     * True while a type 7 block is held back until a URL arrives. While it is set, every pass is
     * evaluated.
     */
    private boolean waitingForUrl;
    /**
     * Value from 0 to 4 chosen by the constructor's device branch and returned by getMode.
     */
    private int deviceMode;

    /**
     * Reached only through getInstance. It reads AppContext.context, which must already be set,
     * and selects checkers in this order: TV mode first on modern builds, then by API level and
     * build flavor. buildWhitelists needs packageManager and runs after the checkers are chosen.
     */
    private AppWatcher() {
        pollInterval = 500;
        postBlockInterval = 300;
        urlWaitInterval = 100;
        settingsBlockInterval = 300;
        lastBlockedPackage = "";
        waitingForUrl = false;
        urlWaitTime = 0;
        ruleStore = null;

        systemWhitelist = new HashSet<>(32);
        activityWhitelist = new HashSet<>(16);
        uninstallerActivities = new HashSet<>(16);
        settingsPackages = new ArrayList<>(4);
        redirectedSettingsActivities = new ArrayList<>(1);
        settingsActivities = new HashSet<>(64);
        systemUiPackages = new HashSet<>(16);
        browserPackages = new HashSet<>(3);
        browserCategories = new HashMap<>(5);
        browserRedirects = new HashMap<>(1);
        searchActivities = new HashMap<>(1);
        exemptActivities = new HashMap<>(1);

        blockCallback = pendingCallback = null;
        blockFlags = 0;
        usageLimited = false;
        screenOffCountdown = -1;
        watchThread = null;
        recheckFlag = wakeFlag = Boolean.FALSE;
        monitor = new Object();
        context = AppContext.context;
        ruleStore = new AppInfoStore(context);
        packageManager = context.getPackageManager();
        safeMode = packageManager.isSafeMode();
        final UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A television UI on a modern build gets mode 4, a fixed activity checker, no device-admin
        // checks and default access checkers. This branch never sets overlayGuard, so the modern
        // fallback below supplies it.
        if (FeatureFlags.isModern() && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            deviceMode = 4;
            activityChecker = new FixedActivityChecker(context);
            deviceAdminChecker = new NoOpDeviceAdminChecker(context);
            usageStatsGuard = new DefaultAccessChecker(context);
            accessibilityGuard = new DefaultAccessChecker(context);
        } else {
            deviceAdminChecker = new DeviceAdminChecker(context);
            if (FeatureFlags.isModern()) usageStatsGuard = new UsageStatsChecker(context);
            // API 29 and later on a phone or tablet give mode 3 with the overlap-based checker.
            // Modern builds add an overlay permission guard; legacy builds use a usage-stats guard
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deviceMode = 3;
                activityChecker = new OverlapActivityChecker(context);
                if (FeatureFlags.isModern()) overlayGuard = new OverlayPermissionChecker(context);
                else if (FeatureFlags.isLegacy()) usageStatsGuard = new UsageStatsChecker(context);
            } else {
                // Below API 29 the branches give, in turn: mode 2 with event-based checking for
                // modern builds on API 24 to 28, mode 2 for legacy builds only on API 28, mode 1
                // for older modern builds, and mode 0 for the remaining legacy builds.
                if (FeatureFlags.isModern() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    deviceMode = 2;
                    activityChecker = new EventActivityChecker(context);
                } else {
                    if (FeatureFlags.isLegacy() && Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                        deviceMode = 2;
                        activityChecker = new EventActivityChecker(context);
                        usageStatsGuard = new UsageStatsChecker(context);
                    } else {
                        if (FeatureFlags.isModern()) {
                            deviceMode = 1;
                            activityChecker = new UsageStatsActivityChecker(context);
                        } else {
                            if (FeatureFlags.isLegacy()) {
                                deviceMode = 0;
                                activityChecker = new ActivityChecker(context);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    // Legacy mode 0 on API 24 or later polls every 200 ms and
                                    // waits 100 ms after a block, instead of 500 and 300.
                                    pollInterval = 200;
                                    postBlockInterval = 100;
                                }
                            }
                        }
                    }
                }
            }
            // On modern builds accessibilityGuard uses the accessibility checker only from API 24.
            if (FeatureFlags.isModern()) accessibilityGuard = Build.VERSION.SDK_INT >= 24 ? new AccessibilityChecker(context) : new DefaultAccessChecker(context);
            else accessibilityGuard = new DefaultAccessChecker(context);
        }
        // On modern builds overlayGuard keeps the overlay checker chosen for Q and later.
        if (FeatureFlags.isModern() && overlayGuard == null) overlayGuard = new AccessChecker(context);
        else if (FeatureFlags.isLegacy()) overlayGuard = new DefaultAccessChecker(context);
        // Devices on API 29 or later that support activities on secondary displays use the
        // multi-display home checker. All others use the plain one.
        homeChecker = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS) ?
                new TalviRelChecker(context) : new HomeAppChecker(context);
        usageMonitor = new ScheduleChecker();
        // The lists must be filled before the first watch loop reads them. They are built once per
        // process, because the instance is a singleton.
        buildWhitelists();
        // This model override runs last, so it wins over the legacy API 24 values set above.
        if ("PC-TE507FAW".equals(Build.MODEL)) {
            pollInterval = 300;
            postBlockInterval = 100;
        }
    }

    /**
     * Looks the package up first and then the class. A package with no entry yields false.
     */
    private boolean isExempt(ActivityChecker.CheckResult checkResult) {
        return exemptActivities.containsKey(checkResult.packageName) && exemptActivities.get(checkResult.packageName).contains(checkResult.className);
    }

    private boolean isLineInAppBrowser(ActivityChecker.CheckResult checkResult, int blockType) {
        // The check excludes type 10, so once a URL has been found for this activity the special
        // recheck path in the loop is skipped and the block screen is shown.
        return checkResult.packageName.equals("jp.naver.line.android") && checkResult.className.equals("jp.naver.line.android.activity.iab.InAppBrowserActivity") && blockType != 10;
    }

    private boolean isCategory62(int[] categories) {
        // True only for an array holding exactly one code, 62. Null or longer arrays, even ones
        // that contain 62, give false.
        return categories != null && categories.length == 1 && categories[0] == 62;
    }

    private boolean hasPermissionCheck() {
        // Always false on legacy builds. On modern builds it reads the "permission_check"
        // preference, whose default is false.
        return FeatureFlags.isModern() && PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("permission_check", false);
    }

    /**
     * Non-legacy builds always count as provisioned. On legacy builds a missing global setting is
     * logged and treated as provisioned; any value other than 1 gives false.
     */
    private boolean checkProvisioned() {
        if (!FeatureFlags.isLegacy()) return true;
        boolean provisioned = true;
        try {
            if (Settings.Global.getInt(context.getContentResolver(), "device_provisioned") != 1) {
                provisioned = false;
                return provisioned;
            }
        }
        catch (Settings.SettingNotFoundException settingNotFoundException) {
            Log.e(TAG, "provisioned check error");
        }
        // The first provisioned result notifies AppUtil once. The stored "provisioned" value of 1
        // then keeps later calls from notifying again.
        if (provisioned && PreferenceManager.getDefaultSharedPreferences(context).getInt("provisioned", 0) == 0) {
            AppUtil.onDeviceProvisioned();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("provisioned", 1).apply();
        }
        return provisioned;
    }

    /**
     * True when the activity is listed in searchActivities. The loop uses it to keep a search
     * activity of a home package from being passed as the home app.
     */
    private boolean isSearchException( ActivityChecker.CheckResult result) {
        return searchActivities.containsKey(result.packageName) && searchActivities.get(result.packageName).contains(result.className);
    }

    /**
     * Operator precedence groups this as (package listed && activity not listed) || (legacy &&
     * class in redirectedSettingsActivities).
     */
    private boolean isRedirectedSettingsScreen(ActivityChecker.CheckResult result) {
        return this.settingsPackages.contains(result.packageName) && !this.settingsActivities.contains(result.className) || FeatureFlags.isLegacy() && this.redirectedSettingsActivities.contains(result.className);
    }

    /**
     * Starts a 10000 ms countdown that the watch loop decrements by each sleep interval. If the
     * screen is still off when the countdown runs out, the loop stops.
     */
    private void onScreenOff() {
        screenOffCountdown = 10000;
        if (FeatureFlags.isModern()) {
            // A modern build in database state 1 drops back to 0 and marks a sync as pending. The
            // screen-on receiver then turns that mark into a recheck.
            if (AppContext.dbState == 1) {
                AppContext.dbState = 0;
                AppContext.pendingSync = true;
            }
        } else if (FeatureFlags.isLegacy()) {
            if ((blockFlags & blockingFlag) == blockingFlag) setCallbackWithFlags(null, 0);
        }
    }

    /**
     * Returns false without contacting the server when the build is unsupported, monitoring is
     * off, syncing is not ready, the store is null, or there is nothing to upload.
     */
    private boolean syncAppDatabase() {
        if (!FeatureFlags.isSupported()) return false;
        if (!(AppUtil.isMonitoringEnabled() && AppUtil.isReadyToSync(context))) return false;
        synchronized (monitor) {
            AppInfoStore store = this.ruleStore;
            if (store == null) return false;
            String data = store.buildUploadData();
            // The destination is chosen before the null check on the data. Both URLs come from
            // AppConfig.
            String url = AppUtil.isBetaServer() ? AppConfig.sendAppInfoPartnerUrl : AppConfig.sendAppInfoUrl;
            if (data == null) return false;
            HttpRequest request = new HttpRequest(url);
            request.setBody(data);
            byte[] res = request.post();
            // Only a non-empty response whose first byte is the character '0' counts as success.
            // An empty body, a null result or any other first byte is a failure, and syncAll then
            // keeps the upload bit.
            if (res == null || res.length == 0 || res[0] != '0') return false;
            // After a successful upload on modern builds, the "app_setting_list" preference is
            // removed if it holds anything.
            if (FeatureFlags.isModern()) {
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
                if (pref.getString("app_setting_list", "").length() > 0) {
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.remove("app_setting_list");
                    editor.apply();
                }
            }
            // Signals the watch loop that fresh data went up. The loop hands this to the rating
            // gate on its next evaluated pass.
            setWakeFlag();
            return true;
        }
    }

    /**
     * Each receiver is one-shot: it unregisters itself on its first broadcast. The screen-off
     * receiver then arms the screen-on receiver. The watcher thread unregisters the screen-off
     * receiver when it stops because monitoring is off or the service is not running.
     */
    private void registerScreenOffReceiver() {
        final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    // Unregistering through the context passed to onReceive. Any exception, for
                    // example from an already removed receiver, is ignored.
                    context.unregisterReceiver(this);
                } catch (Exception ex) {}
                AppWatcher.this.onScreenOff();
                AppWatcher.this.registerScreenOnReceiver();
                if (DebugConfig.debug)
                    Log.d(AppWatcher.TAG, "screenOff...AppWatcher break!");
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, and unregistered through the same context by the
        // loop when it stops.
        this.context.getApplicationContext().registerReceiver(screenOffReceiver, intentFilter);
        // Overwritten on each registration. Only the latest receiver can be removed by the loop.
        this.screenOffReceiver = screenOffReceiver;
        if (DebugConfig.debug)
            Log.d(TAG, "register screenOffReceiver");
    }

    private void registerScreenOnReceiver() {
        final BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                try {
                    context.unregisterReceiver(this);
                } catch (Exception ex) {}
                // A sync marked pending in onScreenOff forces the next pass to evaluate the top
                // activity once.
                if (FeatureFlags.isModern() && AppContext.pendingSync) {
                    AppWatcher.getInstance().requestRecheck();
                }
                // Runs on every screen-on broadcast, so the service is asked to update each time
                // the screen returns after a stop.
                ResidentService.updateService(context, 1);
            }
        };
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // Registered on the stored context rather than the application context. It removes itself
        // on the first broadcast.
        this.context.registerReceiver(screenOnReceiver, intentFilter);
        if (DebugConfig.debug)
            Log.d(TAG, "register screenOnReceiver");
    }

    private void buildWhitelists() {
        // The app's own package comes first, so the filter never blocks its own screens. The extra
        // packages from BrowserUtil are added only when the call returns a list.
        systemWhitelist.add("jp.co.obranix.consumer.ifilter");
        ArrayList<String> exemptPackages = BrowserUtil.getExemptPackages(context);
        if (exemptPackages != null) systemWhitelist.addAll(exemptPackages);
        systemWhitelist.add("com.android.contacts");
        systemWhitelist.add("com.android.phone");
        systemWhitelist.add("com.android.server.telecom");
        systemWhitelist.add("com.android.incallui");
        activityWhitelist.add("com.google.android.finsky.activities.AppCrashProxy");
        systemWhitelist.add("com.google.android.feedback");
        systemWhitelist.add("android");
        // Package installers are whitelisted by package, so install and uninstall flows pass the
        // rule check. Uninstall screens are still caught by uninstallerActivities when system
        // protection is on.
        systemWhitelist.addAll(Arrays.asList(AppWatcher.getPackageInstallers()));
        activityWhitelist.add("com.google.android.vending.verifier.PackageVerificationActivity");
        activityWhitelist.add("com.android.hotwordenrollment.okgoogle.EnrollmentActivity");
        activityWhitelist.add("com.android.hotwordenrollment.xgoogle.EnrollmentActivity");
        // Legacy builds probe more candidate packages than modern ones. Only candidates installed
        // on the device end up in settingsPackages.
        String[] candidates = FeatureFlags.isModern() ? new String[]{"com.android.settings", "com.lge.settings.easy", "com.lge.wifisettings", "com.lge.bluetoothsetting", "jp.kyocera.easysettings", "com.sonyericsson.settings", "com.android.settings.intelligence", "com.google.android.settings.intelligence"} : new String[]{"com.android.settings", "com.lge.settings.easy", "com.lge.wifisettings", "com.lge.bluetoothsetting", "jp.kyocera.easysettings", "com.sonyericsson.settings", "com.android.settings.intelligence", "com.google.android.settings.intelligence", "com.huawei.android.hwouc", "com.huawei.systemmanager", "jp.kyocera.settings.nfp", "com.google.android.tetheringentitlement", "com.miui.misound"};
        int count = candidates.length;
        int index = 0;
        while (index < count) {
            String packageName = candidates[index];
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed. The catch below skips that candidate.
                if (packageManager.getApplicationInfo(packageName, 0) != null) {
                    settingsPackages.add(packageName);
                }
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {}
            ++index;
        }
        // Every settings package found above is also whitelisted by package, which only matters on
        // the rule path. With system protection on, the redirect check runs first and can still
        // redirect these packages.
        systemWhitelist.addAll(settingsPackages);
        if (FeatureFlags.isLegacy()) {
            try {
                if (packageManager.getApplicationInfo("jp.co.sharp.android.nfphome", 0) != null) {
                    // An activity class name is stored here, and isRedirectedSettingsScreen
                    // compares it with className.
                    redirectedSettingsActivities.add("jp.co.sharp.android.nfphome.appstopmenu.SettingsListActivity");
                }
            }
            catch (PackageManager.NameNotFoundException nameNotFoundException) {}
        }
        activityWhitelist.add("com.google.android.location.ConfirmAlertActivity");
        activityWhitelist.add("com.android.systemui.settings.BrightnessDialog");
        if (FeatureFlags.isLegacy()) {
            activityWhitelist.add("com.android.systemui.settings.brightness.BrightnessDialog");
            activityWhitelist.add("com.google.android.apps.soundpicker.activity.GalleryActivity");
            activityWhitelist.add("com.google.android.apps.soundpicker.activity.PickerActivity");
            activityWhitelist.add("jp.co.lim.android.bpkiller.BPKiller");
        }
        if (FeatureFlags.isModern()) {
            systemWhitelist.add("com.nttdocomo.android.areamail");
            systemWhitelist.add("jp.co.nttdocomo.lcsapp");
            systemWhitelist.add("jp.co.nttdocomo.lcsappsub");
            systemWhitelist.add("jp.co.nttdocomo.saigaiban");
            systemWhitelist.add("com.au.android.safetynavi.client");
            systemWhitelist.add("com.kddi.disasterapp");
            systemWhitelist.add("com.kddi.android.otegaruichikensaku");
        }
        systemWhitelist.add("jp.softbank.mb.appfilter");
        systemWhitelist.add("jp.softbank.mb.dmb");
        systemWhitelist.add("jp.softbank.mb.cbm");
        systemWhitelist.add("com.motorola.cmas");
        systemWhitelist.add("jp.softbank.mb.cbrl");
        systemWhitelist.add("com.android.cellbroadcastreceiver");
        systemWhitelist.add("jp.softbank.mb.ichinaviclt");
        if (FeatureFlags.isLegacy()) {
            systemWhitelist.add("com.google.android.setupwizard");
            systemWhitelist.add("com.google.android.gsf.login");
            systemWhitelist.add("jp.softbank.mb.setupwizard");
            systemWhitelist.add("jp.softbank.carrierprofilesetting");
            systemWhitelist.add("jp.softbank.mobileid.installer");
            systemWhitelist.add("jp.softbank.spkids.kidswallpaper");
            systemWhitelist.add("jp.softbank.spkids.kidshome");
            systemWhitelist.add("com.sprint.w.installer");
            systemWhitelist.add("jp.kyocera.start.setupwizard");
            if ("404SC".equals(Build.MODEL)) {
                systemWhitelist.add("com.samsung.android.scloud.backup");
                systemWhitelist.add("com.samsung.android.voicewak");
                systemWhitelist.add("com.osp.app.signin");
                systemWhitelist.add("com.sec.knox.knoxsetupwizardclient");
                systemWhitelist.add("com.samsung.android.fingerprint.service");
            }
            if (DeviceInfo.isTablet()) {
                systemWhitelist.add("com.android.documentsui");
                systemWhitelist.add("jp.kyocera.afp2ndlauncher");
                activityWhitelist.add("com.android.systemui.statusbar.NotificationActivity");
                activityWhitelist.add("com.android.systemui.recents.RecentsActivity");
                browserPackages.add("com.android.browser");
                browserPackages.add("jp.kyocera.browser.menu");
                browserPackages.add("jp.kyocera.vbookmark");
            }
            // The vendor action is kept only if some activity resolves it. Otherwise the standard
            // settings action is used for the legacy redirect.
            settingsAction = "jp.kyocera.settings.nfp.SETTINGS";
            final Intent intent = new Intent(settingsAction);
            if (intent.resolveActivity(packageManager) == null) {
                settingsAction = Settings.ACTION_SETTINGS;
            }
            systemWhitelist.add("jp.softbank.mb.aphome");
            systemWhitelist.add("jp.softbank.mb.aphome.fwd");
            systemWhitelist.add("com.lge.secondlauncher");
            systemWhitelist.add("com.google.android.cellbroadcastreceiver");
        }
        uninstallerActivities.add("com.android.packageinstaller.UninstallerActivity");
        uninstallerActivities.add("com.android.packageinstaller.UninstallAppProgress");
        if (FeatureFlags.isModern()) uninstallerActivities.add("com.android.packageinstaller.permission.ui.ManagePermissionsActivity");
        // Legacy builds on the target model skip this long list, so more of their settings screens
        // count as redirected. The dialogs and password screens after the block are added on every
        // build.
        if (FeatureFlags.isModern() || !isTargetDevice()) {
            settingsActivities.add("com.android.settings.Settings$WifiSettingsActivity");
            settingsActivities.add("com.android.settings.wifi.WifiPickerActivity");
            settingsActivities.add("com.android.settings.wifi.WifiSetupActivity");
            settingsActivities.add("com.android.settings.wifi.WifiSecSetupActivity");
            settingsActivities.add("com.android.settings.SubSettings$SavedAccessPointsSubSettings");
            settingsActivities.add("com.android.settings.Settings$WifiP2pSettingsActivity");
            settingsActivities.add("com.lge.wifisettings.activity.WifiSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$WifiSettings2Activity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.android.settings.Settings$NetworkProviderSettingsActivity");
            }
            settingsActivities.add("com.android.settings.Settings$BluetoothSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$ConnectedDeviceDashboardActivity");
            settingsActivities.add("com.lge.bluetoothsetting.LGBluetoothSettingActivity");
            settingsActivities.add("com.android.settings.Settings$ZBluetoothSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$WirelessSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$NetworkDashboardActivity");
            settingsActivities.add("com.android.settings.Settings$TetherNetworkSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$TetherSettingsActivity");
            settingsActivities.add("com.android.settings.TetherProvisioningActivity");
            settingsActivities.add("com.android.settings.Settings$MobileDataUsageListActivity");
            settingsActivities.add("com.android.settings.network.telephony.MobileNetworkActivity");
            settingsActivities.add("com.android.phone.MobileNetworkSettings");
            settingsActivities.add("com.lge.wifisettings.activity.TetherSettingsActivity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.android.settings.network.TetherProvisioningActivity");
                settingsActivities.add("com.google.android.tetheringentitlement.CarrierEntitlementActivity");
                settingsActivities.add("com.android.settings.wifi.dpp.WifiDppConfiguratorActivity");
            }
            settingsActivities.add("com.android.settings.ApnSettings");
            settingsActivities.add("com.android.settings.Settings$ApnSettingsActivity");
            settingsActivities.add("com.android.settings.ApnEditor");
            settingsActivities.add("com.android.settings.Settings$ApnEditorActivity");
            settingsActivities.add("com.android.settings.Settings$DisplaySettingsActivity");
            settingsActivities.add("com.android.settings.Settings$WallpaperSettingsActivity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.android.settings.Settings$ColorFontSizeSettingsActivity");
                settingsActivities.add("com.android.settings.Settings$PageLayoutActivity");
            }
            settingsActivities.add("com.android.settings.Settings$SoundSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$RingtonePickerActivity");
            settingsActivities.add("com.android.settings.Settings$LGEVolumeActivity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.coloros.settings.ringtone.RingtoneSettingsActivity");
                settingsActivities.add("com.coloros.settings.ringtone.music.MusicFilePickerActivity");
                settingsActivities.add("com.google.android.settings.intelligence.modules.smartringer.impl.SmartRingerSettingsActivity");
                settingsActivities.add("com.android.settings.coolsound.CoolSoundPhoneActivity");
                settingsActivities.add("com.miui.misound.HeadsetSettingsActivity");
                settingsActivities.add("com.android.settings.MiuiSoundSettingsActivity");
                settingsActivities.add("com.oplus.settings.ringtone.RingtoneSettingsActivity");
                settingsActivities.add("com.google.android.apps.soundpicker.activity.GalleryActivity");
                settingsActivities.add("com.google.android.apps.soundpicker.activity.PickerActivity");
            }
            settingsActivities.add("com.android.settings.Settings$LocalePickerActivity");
            settingsActivities.add("com.android.settings.localepicker.LocalePickerWithRegionActivity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.android.settings.Settings$LocaleActivity");
            }
            settingsActivities.add("com.android.settings.Settings$InputMethodAndLanguageSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$AvailableVirtualKeyboardActivity");
            settingsActivities.add("com.android.settings.Settings$KeyboardSelectAndManagementActivity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.android.settings.inputmethod.AvailableVirtualKeyboardActivity");
            }
            settingsActivities.add("com.android.settings.Settings$LocationSettingsActivity");
            settingsActivities.add("com.android.settings.deviceinfo.Status");
            settingsActivities.add("com.android.settings.deviceinfo.SimStatus");
            settingsActivities.add("com.android.settings.deviceinfo.ImeiInformation");
            settingsActivities.add("com.android.settings.Settings$DeviceInfoSettingsActivity");
            settingsActivities.add("com.android.settings.Settings$StatusActivity");
            settingsActivities.add("com.android.settings.Settings$SimStatusActivity");
            settingsActivities.add("com.android.settings.Settings$ImeiInformationActivity");
            settingsActivities.add("com.android.settings.RegulatoryInfoDisplayActivity");
            settingsActivities.add("com.android.settings.deviceinfo.OrientationSensorAdjust");
            settingsActivities.add("com.android.settings.deviceinfo.Container");
            settingsActivities.add("com.android.settings.deviceinfo.Copyright");
            settingsActivities.add("com.android.settings.SettingsLicenseActivity");
            settingsActivities.add("com.android.settings.deviceinfo.TechnicalConformityCertification");
            settingsActivities.add("com.android.settings.Settings$SoftwareInfoActivity");
            settingsActivities.add("com.android.settings.Settings$HardwareInfoActivity");
            settingsActivities.add("com.android.settings.Settings$LGNetworkActivity");
            settingsActivities.add("com.android.settings.deviceinfo.activitylogs.EulaForSettings");
            if (FeatureFlags.isModern()) {
                settingsActivities.add("com.android.settings.deviceinfo.IpAddressInformation");
                settingsActivities.add("com.oppo.settings.exp.RegulatoryActivity");
            }
            settingsActivities.add("com.android.settings.Settings$DeviceInfoLegalInfoActivity");
            settingsActivities.add("com.oplus.settings.OplusSettingsActivity$StatusInfoActivity");
            settingsActivities.add("com.android.settings.fingerprint.RegisterFingerprint");
            settingsActivities.add("com.android.settings.fingerprint.FingerprintSetupWizard");
            settingsActivities.add("com.android.settings.fingerprint.FingerprintPassword");
            settingsActivities.add("com.android.settings.fuelgauge.RequestIgnoreBatteryOptimizations");
            settingsActivities.add("com.android.settings.Settings$HighPowerApplicationsActivity");
            settingsActivities.add("com.android.settings.Settings$PowerUsageSummaryActivity");
            settingsActivities.add("com.android.settings.Settings$AdvancedAppsActivity");
            settingsActivities.add("com.android.settings.Settings$ZenAccessSettingsActivity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.android.settings.Settings$NfpSilentModeSettingsActivity");
            }
            settingsActivities.add("com.android.settings.AllowBindAppWidgetActivity");
            settingsActivities.add("com.android.settings.Settings$MyDeviceInfoActivity");
            settingsActivities.add("com.android.settings.Settings$AccessibilitySettingsActivity");
            if (FeatureFlags.isLegacy()) {
                settingsActivities.add("com.android.settings.Settings$AlarmsAndRemindersAppActivity");
                settingsActivities.add("com.android.settings.applications.InstalledAppDetails");
                settingsActivities.add("com.android.settings.applications.InstalledAppDetailsTop");
            }
            settingsActivities.add("com.android.settings.homepage.DeepLinkHomepageActivity");
        }
        settingsActivities.add("com.android.settings.wifi.WifiDialog");
        settingsActivities.add("com.android.settings.wifi.WpsDialog");
        settingsActivities.add("com.android.settings.bluetooth.BluetoothPairingDialog");
        settingsActivities.add("com.lge.bluetoothsetting.BluetoothPairingDialog");
        settingsActivities.add("com.google.android.location.ConfirmAlertActivity");
        settingsActivities.add("com.sonymobile.settings.location.LocationConfirmDialog");
        settingsActivities.add("com.android.systemui.settings.BrightnessDialog");
        if (FeatureFlags.isLegacy()) {
            settingsActivities.add("com.android.systemui.settings.brightness.BrightnessDialog");
        }
        settingsActivities.add("com.android.settings.ActivityPicker");
        // Device-admin screens are added from DeviceAdminChecker, so they stay reachable while
        // system protection redirects other settings screens.
        settingsActivities.addAll(DeviceAdminChecker.ADMIN_ACTIVITIES);
        settingsActivities.add("com.android.settings.deviceinfo.CdInstallerDialog");
        settingsActivities.add("com.android.settings.SmsDefaultDialog");

        if(FeatureFlags.isModern()) settingsActivities.add("com.android.settings.Settings$AppWriteSettingsActivity");
        settingsActivities.add("com.android.settings.password.SetupChooseLockPassword");
        settingsActivities.add("com.android.settings.password.SetupChooseLockPattern");
        settingsActivities.add("com.android.settings.password.SetupChooseLockGeneric");
        settingsActivities.add("com.android.settings.password.ConfirmLockPassword");
        settingsActivities.add("com.android.settings.password.ConfirmLockPassword$InternalActivity");
        settingsActivities.add("com.android.settings.password.ConfirmDeviceCredentialActivity");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollIntroduction");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollFindSensor");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollEnrolling");
        settingsActivities.add("com.android.settings.biometrics.fingerprint.SetupFingerprintEnrollFinish");
        settingsActivities.add("com.android.settings.FallbackHome");
        settingsActivities.add("com.oppo.settings.convenient.PowerWakeUpGuideActivity");
        settingsActivities.add("com.coloros.settings.feature.convenient.PowerWakeUpGuideActivity");


        if (FeatureFlags.isLegacy()) {
            browserPackages.add("com.android.chrome");
            browserPackages.add("com.chrome.beta");
            browserPackages.add("com.chrome.dev");
            settingsActivities.add("com.android.settings.Settings$DeviceInfoLgeActivity");
            settingsActivities.add("com.android.settings.lge.DeviceInfoLgeNetwork");
            settingsActivities.add("com.android.settings.lge.DeviceInfoLgeStatus");
            settingsActivities.add("com.android.settings.lge.DeviceInfoLgePhoneIdentity");
            settingsActivities.add("com.android.settings.DisplayFontSettings");
            settingsActivities.add("com.android.settings.MultiFunctionKeySettings");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$WifiSettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$BluetoothSettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.bluetooth.BluetoothPairingDialog");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$NetworkSettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$DisplaySettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$SoundSettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$SilentModeSettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.sound.RingtonePickerActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.sound.PresetRingtonePickerActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$LocalePickerActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$LocationSettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$DeviceInfoSettingsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$SimStatusActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$ImeiInformationActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$RegulatoryInfoDisplayActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.SubSettings");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$AdvancedAppsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$HighPowerApplicationsActivity");
            settingsActivities.add("jp.kyocera.settings.nfp.core.Settings$QuickSettingsActivity");
        }
        // On modern builds the recents screen of the model matched here is handled as an
        // uninstaller activity. The system UI package is excluded from permission warnings.
        if(FeatureFlags.isModern()) {
            if("PC-TE507FAW".equals(Build.MODEL)) {
                uninstallerActivities.add("com.android.systemui.recents.RecentsActivity");
            }
            systemUiPackages.add("com.android.systemui");
        }
        // One array instance is shared by many entries below. Each entry lists only code 62, which
        // isCategory62 recognizes.
        int[] line_iab = new int[]{62};
        browserCategories.put("jp.naver.line.android", new HashMap<>());
        browserCategories.get("jp.naver.line.android").put("jp.naver.line.android.activity.iab.InAppBrowserActivity", line_iab);
        // This activity carries code 54 and also has a redirect target below. It can therefore end
        // up as type 9 or type 7 depending on the target app's rule.
        browserCategories.get("jp.naver.line.android").put("jp.naver.line.android.activity.chathistory.youtube.YoutubePlayerActivity", new int[]{54});
        browserRedirects.put("jp.naver.line.android", new HashMap<>());
        browserRedirects.get("jp.naver.line.android").put("jp.naver.line.android.activity.chathistory.youtube.YoutubePlayerActivity", "com.google.android.youtube");
        browserCategories.put("com.facebook.katana", new HashMap<>());
        browserCategories.get("com.facebook.katana").put("com.facebook.browser.lite.BrowserLiteActivity", line_iab);
        browserCategories.get("com.facebook.katana").put("com.facebook.browser.lite.BrowserLite2Activity", line_iab);
        browserCategories.get("com.facebook.katana").put("com.facebook.browser.lite.BrowserLiteInMainProcessActivity", line_iab);
        browserCategories.get("com.facebook.katana").put("com.facebook.browser.lite.BrowserLiteInMainProcess2Activity", line_iab);
        browserCategories.put("com.instagram.android", new HashMap<>());
        browserCategories.get("com.instagram.android").put("com.facebook.browser.lite.BrowserLiteActivity", line_iab);
        browserCategories.get("com.instagram.android").put("com.facebook.browser.lite.BrowserLiteInMainProcessActivity", line_iab);
        browserCategories.get("com.instagram.android").put("com.facebook.browser.lite.BrowserLiteInMainProcessBottomSheetActivity", line_iab);
        browserCategories.put("com.twitter.android", new HashMap<>());
        browserCategories.get("com.twitter.android").put("com.twitter.android.browser.BrowserActivity", line_iab);
        browserCategories.get("com.twitter.android").put("com.twitter.android.revenue.BrowserWithDockedMediaActivity", line_iab);
        browserCategories.get("com.twitter.android").put("com.twitter.android.revenue.BrowserWithDockedVideoActivity", line_iab);
        browserCategories.put("com.kakao.talk", new HashMap<>());
        browserCategories.get("com.kakao.talk").put("com.kakao.talk.activity.browser.InAppBrowserActivity", line_iab);
        browserCategories.put("jp.softbank.tether.entitlement", new HashMap<>());
        browserCategories.get("jp.softbank.tether.entitlement").put("jp.softbank.tether.entitlement.TetherPrivacyPolicy", line_iab);
        browserCategories.put("com.google.android.gsf", new HashMap<>());
        browserCategories.get("com.google.android.gsf").put("com.google.android.gsf.settings.SettingsTosActivity", line_iab);
        browserCategories.put("com.microsoft.office.outlook", new HashMap<>());
        browserCategories.get("com.microsoft.office.outlook").put("com.microsoft.emmx.webview.browser.InAppBrowserActivity", line_iab);
        searchActivities.put("com.google.android.googlequicksearchbox", new HashSet<>());
        searchActivities.get("com.google.android.googlequicksearchbox").add("com.google.android.apps.gsa.searchnow.SearchNowActivity");
        // The exempt list is filled only on modern builds, so isExempt and isLineExempt always
        // give false on legacy builds.
        if(FeatureFlags.isModern()) {
            exemptActivities.put("jp.naver.line.android", new HashSet<>());
            exemptActivities.get("jp.naver.line.android").add("jp.naver.line.android.activity.iab.InAppBrowserActivity");
        }
    }


    /**
     * Passes custom animations with zero resources, so the launch shows no transition.
     */
    private void startActivityOnDisplays(Intent intent) {
        final Bundle animationOptions = ActivityOptions.makeCustomAnimation(this.context, 0, 0).toBundle();
        // setLaunchDisplayId needs API 26. Devices below it, or without multi-display support, get
        // a single start on the default target.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !packageManager.hasSystemFeature(PackageManager.FEATURE_ACTIVITIES_ON_SECONDARY_DISPLAYS))
            this.context.startActivity(intent, animationOptions);
        else {
            final DisplayManager displayManager = (DisplayManager)this.context.getSystemService(Context.DISPLAY_SERVICE);
            final Intent simpleBlockIntent = new Intent(this.context, SimpleBlockActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("extra_go_home", true).putExtra("extra_message", this.context.getString(R.string.simple_block_message));
            if (FeatureFlags.isModern()) simpleBlockIntent.putExtra("extra_use_button", false);
            // The main display gets the given screen, every other active display a simple block screen
            for (final Display display : displayManager.getDisplays()) {
                if (display.getState() == Display.STATE_ON) {
                    final Bundle bundle = ActivityOptions.makeBasic().setLaunchDisplayId(display.getDisplayId()).toBundle();
                    // The per-display bundle keeps the no-animation options from the first bundle
                    // as well as its display id.
                    bundle.putAll(animationOptions);
                    if (display.getDisplayId() == Display.DEFAULT_DISPLAY) this.context.startActivity(intent, bundle);
                    else this.context.startActivity(simpleBlockIntent, bundle);
                }
            }
        }
    }

    /**
     * blockType becomes the "Type" extra, categories the categories, dependAppName the redirect
     * name and detectedUrl the detected URL, which only modern builds pass on. SpecialBrowser is
     * set only on legacy builds for types 8 and 5 when the package is in browserPackages.
     */
    private void launchBlockScreen(final BlockRule rule, int blockType, final int[] categories, final String dependAppName, final String detectedUrl) {
        boolean specialBrowser = false;
        // specialBrowser stays false for every other type, and for every type on modern builds.
        if (FeatureFlags.isLegacy() && (blockType == 8 || blockType == 5)) specialBrowser = this.browserPackages.contains(rule.appId);
        final Intent intent = new Intent(context, BlockActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        // A new task is required from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP brings an existing block screen forward instead of stacking another one, and
        // NO_ANIMATION keeps the cover from flashing.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("Type", blockType);
        intent.putExtra("AppId", rule.appId);
        intent.putExtra("Name", rule.name);
        intent.putExtra("Flag", rule.flags);
        if (FeatureFlags.isLegacy()) {
            intent.putExtra("SpecialBrowser", specialBrowser);
        }
        intent.putExtra("Category", categories);
        intent.putExtra("DependAppName", dependAppName);
        if (FeatureFlags.isModern()) intent.putExtra("AccessibilityDetectUrl", detectedUrl);
        startActivityOnDisplays(intent);
    }

    /**
     * A rule without categories gives an empty array, not null. The loop treats an empty array
     * (type 6 or 2) differently from null (type 2).
     */
    private int[] getCategories(final BlockRule blockRule) {
        if (!blockRule.hasCategories()) return new int[0];
        return this.filterCategories(blockRule.getCategoryCodes());
    }

    // Keeps only the category codes whose flag in the category mask is '1'; codes start at 32
    private int[] filterCategories(final int[] codes) {
        // Index i of the mask string stands for code i + 32. For example, mask "0101" with codes
        // {33, 34, 35} reads indices 1, 2 and 3, that is '1', '0' and '1', and keeps {33, 35}.
        // Code 31 (index -1) and codes at or beyond 32 + mask length are dropped.
        final String categoryMask = ConfigStore.config.getString(AppConstants.categoryMaskKey);
        final int maskLength = categoryMask.length();
        int count = 0;
        final int[] filtered = new int[codes.length];
        for (final int code : codes) {
            final int index = code - 32;
            if (index >= 0 && index < maskLength && categoryMask.charAt(index) == '1') {
                filtered[count] = code;
                ++count;
            }
        }
        // Null rather than an empty array when no code is enabled, so callers can tell "nothing
        // enabled" apart from "no categories".
        if (count == 0) return null;
        return Arrays.copyOf(filtered, count);
    }

    private int[] getBrowserCategories( ActivityChecker.CheckResult checkResult) {
        HashMap<String, int[]> activityCategories = browserCategories.get(checkResult.packageName);
        // Null when the package or class is not listed, or when none of its codes is enabled in
        // the mask.
        return (activityCategories == null || !activityCategories.containsKey(checkResult.className)) ? null : filterCategories(activityCategories.get(checkResult.className));
    }

    private String getRedirectAppName( ActivityChecker.CheckResult checkResult) {
        HashMap<String, String> activityRedirects = browserRedirects.get(checkResult.packageName);
        if (activityRedirects == null)
            return null;
        String targetPackage = activityRedirects.get(checkResult.className);
        if (targetPackage == null)
            return null;
        // The rule of the redirect target decides the result: state 2 gives an empty string, which
        // keeps type 2 without a redirect; state 0 gives the target's name, which becomes type 9.
        // A missing rule or any other state gives null.
        BlockRule blockRule = ruleStore.findApp(targetPackage);
        if (blockRule != null) {
            int state = blockRule.state;
            if (state == 2)
                return "";
            if (state == 0) {
                return blockRule.name;
            }
        }
        return null;
    }

    /**
     * Collects the activity classes of this package that the loop would block for categories or
     * redirects. The permission warning screen receives them as "blackActivity".
     */
    private String[] getBlackActivities( ActivityChecker.CheckResult checkResult) {
        final HashSet<String> set = new HashSet<>();
        final HashMap<String, int[]> activityCategories = this.browserCategories.get(checkResult.packageName);
        if (activityCategories != null) {
            final String categoryMask = ConfigStore.config.getString(AppConstants.categoryMaskKey);
            final int maskLength = categoryMask.length();
            for (Map.Entry<String, int[]> entry : activityCategories.entrySet()) {
                final int[] codes = entry.getValue();
                for (int length2 = codes.length, j = 0; j < length2; ++j) {
                    final int index = codes[j] - 32;
                    // One enabled code is enough to list the activity. The break then skips the
                    // activity's remaining codes.
                    if (index >= 0 && index < maskLength && categoryMask.charAt(index) == '1') {
                        set.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        final HashMap<String, String> activityRedirects = this.browserRedirects.get(checkResult.packageName);
        if (activityRedirects != null) {
            for (Map.Entry<String, String> redirect : activityRedirects.entrySet()) {
                final BlockRule targetRule = this.ruleStore.findApp(redirect.getValue());
                // A redirect activity is listed only when its target's rule has state 0. A target
                // without a rule is left out.
                if (targetRule != null && targetRule.state == 0) {
                    set.add(redirect.getKey());
                }
            }
        }
        // Null instead of an empty array, so the caller adds the extra only when there is
        // something to send.
        if (set.size() == 0) {
            return null;
        }
        return set.toArray(new String[set.size()]);
    }

    /**
     * Class-level synchronization means two threads never build two instances. The first caller
     * pays for the checker setup and whitelist build.
     */
    public static synchronized AppWatcher getInstance() {
        if(instance == null)
            instance = new AppWatcher();
        return instance;
    }

    public static String[] getPackageInstallers() {
        // Legacy builds also list the two permission-controller packages, which buildWhitelists
        // then whitelists by package.
        return FeatureFlags.isModern() ? new String[]{"com.android.packageinstaller", "com.google.android.packageinstaller"} : new String[]{"com.android.packageinstaller", "com.google.android.packageinstaller", "com.google.android.permissioncontroller", "com.android.permissioncontroller"};
    }

    public boolean hasLoginApp() {
        // True only when login is enabled in the config and the current launcher package has a
        // rule in state 0. A null store or no launcher gives false.
        if (ruleStore != null && ConfigStore.config.getInt(AppConstants.loginEnabledKey) == 1) {
            String launcherPackage = BrowserUtil.getLauncherPackage(AppContext.context);
            if (launcherPackage != null) {
                BlockRule blockRule = ruleStore.findApp(launcherPackage);
                if (blockRule != null && blockRule.state == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public  boolean checkUsage() {
        // Also stores the result. The next loop pass compares with it to detect a newly started
        // limit.
        return usageLimited = usageMonitor.isActive();
    }

    /**
     * Modern builds are ready only with no database update running and both guards above state 1.
     * On legacy builds, no usageStatsGuard counts as ready.
     */
    public boolean isBlockingReady() {
        if (FeatureFlags.isModern()) {
            if (AppContext.dbState != 0) return false;
            return usageStatsGuard.getState() > 1 && overlayGuard.getState() > 1;
        }
        return usageStatsGuard != null ? usageStatsGuard.isGranted() : true;
    }

    /**
     * Matches a single model name exactly, so only that model is a target device. It decides which
     * settings screen the legacy redirect opens and whether the long settings list is added.
     */
    public boolean isTargetDevice() {
        boolean a101lv = false;
        String model = Build.MODEL;
        switch (model) {
            case "A101LV":
                a101lv = true;
        }
        return a101lv;
    }
    /**
     * Each of these opens the settings page of the matching guard. It is up to the guard to decide
     * what that page is.
     */
    public void openAccessibilitySettings() {
        accessibilityGuard.showSettings();
    }

    public void openUsageStatsSettings() {
        usageStatsGuard.showSettings();
    }

    public void openOverlaySettings() {
        overlayGuard.showSettings();
    }

    public boolean isUsageDenied() {
        // True only when the admin checker reports state 1 and the user setting asks for
        // device-admin use. A setting that is absent counts as 0.
        return deviceAdminChecker.getState() == 1 && ConfigStore.settings.getInt(CommonSettings.useDeviceAdminKey, 0) == 1;
    }

    public boolean hasUsageRestriction() {
        // True if any guard needs a setting change or device-admin use is denied.
        return overlayGuard.getState() == AccessChecker.NEEDS_SETTING || usageStatsGuard.getState() == AccessChecker.NEEDS_SETTING || isUsageDenied();
    }

    public void requestRecheck() {
        // Taken under the same lock the loop holds while reading the top activity. A request that
        // arrives during that read waits and is applied to the next pass.
        synchronized (recheckLock) {
            recheckFlag = Boolean.TRUE;
        }
    }

    /**
     * This overwrites the stored flag with flag instead of merging like updateDbFlag.
     */
    public int saveAppDbFlag(int flag) {
        // Written asynchronously with apply(). A read right after the call returns the new value
        // from the preferences in memory.
        PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putInt("app_db_flag", flag).apply();
        return flag;
    }

    public void setWakeFlag() {
        synchronized (wakeFlagLock) {
            wakeFlag = Boolean.TRUE;
        }
    }

    public void setCallback( BlockDecider blockDecider) {
        setCallbackWithFlags(blockDecider, 0);
    }

    /**
     * The flags are kept only on legacy builds. The recheck request makes the next pass ask the
     * new callback about the current top activity at once.
     */
    public void setCallbackWithFlags( BlockDecider blockDecider, int flags) {
        this.blockCallback = blockDecider;
        if (FeatureFlags.isLegacy()) this.blockFlags = flags;
        requestRecheck();
    }

    public void setPendingCallback( BlockDecider blockDecider) {
        // The decider stays here, unused, until restoreCallback moves it into blockCallback.
        this.pendingCallback = blockDecider;
    }

    /**
     * A null package applies allowed to every rule. The result is true when at least one row
     * changed.
     */
    public boolean setPermissionsAllowed( String packageName, boolean allowed) {
        AppInfoStore store = this.ruleStore;
        if (store == null)
            return false;
        // Returns false when the store is null or no row changed, for example when the package has
        // no rule.
        if ((packageName == null) ? (store.setAllPermissionsAllowed(allowed) > 0) : (store.setPermissionsAllowed(packageName, allowed) > 0)) {
            return true;
        }
        return false;
    }

    /**
     * This ORs bits into the stored flag and returns the result; 0 only reads. For example, stored
     * 1 and bits = 2 give 3.
     */
    public int updateDbFlag(int bits) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
        // A missing value reads as 0.
        int flag = prefs.getInt("app_db_flag", 0);
        if (bits != 0) {
            flag = flag | bits;
            prefs.edit().putInt("app_db_flag", flag).apply();
        }
        return flag;
    }

    public int getAccessibilityState() {
        return accessibilityGuard.getState();
    }

    public String getAccessibilityLabel() {
        return accessibilityGuard.getStatus();
    }

    /**
     * One line per rule, using each rule's toString. A null store or list gives an empty string.
     */
    public String dumpAppList( ) {
        AppInfoStore store = this.ruleStore;
        if (store != null) {
            ArrayList<BlockRule> rules = store.getAll();
            if (rules != null) {
                StringBuilder sb = new StringBuilder(20480);
                for (BlockRule rule : rules) {
                    sb.append(rule);
                    sb.append('\n');
                }
                return sb.toString();
            }
        }
        return "";
    }

    /**
     * Synchronized so that two callers cannot both see a null watchThread and start two loops. The
     * two legacy models listed here never start watching.
     */
    public synchronized void startWatching(int mode) {
        if (FeatureFlags.isLegacy() && ("SBM204SH".equals(Build.MODEL) || "401SH".equals(Build.MODEL)))
            return;
        if (!ResidentService.isRunning()) return;
        // With the screen off no thread starts. When mode is 1, a one-shot SCREEN_ON receiver is
        // registered instead.
        if (!((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {

            if (mode == 1) registerScreenOnReceiver();
            return;
        }
        // Only one loop runs at a time. A running thread stays as it is and no new screen-off
        // receiver is registered.
        if (watchThread != null) return;
        // The receiver is registered before the thread starts, so a screen-off broadcast during
        // start-up still begins the countdown.
        registerScreenOffReceiver();
        watchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // interval is the sleep before the next pass. It changes after block actions and
                // URL waits and is set back to pollInterval when blockWaitTime runs out.
                int interval = AppWatcher.this.pollInterval;
                boolean provisioned = AppWatcher.this.checkProvisioned();
                AppRatingGate ratingGate = new AppRatingGate(AppWatcher.this.ruleStore);
                // The checker is started here and stopped when the loop ends. Between those points
                // the loop resets it after every block or admin action.
                AppWatcher.this.activityChecker.start();
                AccessibilityBlockService.setServiceEnabled(true);
                // -1 means no block period. After a block action it is set to 30000 ms and counted
                // down by each sleep.
                int blockWaitTime = -1;
                // guardSkip latches to 1 on legacy builds once usageStatsGuard denies. Only a
                // result with state above 1 resets it.
                int guardSkip = 0;
                // Declared outside the loop. A check result whose state is not 0, 1 or 2 leaves it
                // as the previous pass set it.
                boolean shouldCheck = false;
                while (true) {
                    if (interval > 0) {
                        AppUtil.sleep(interval);
                        // Counts down only while positive. For example, 10000 ms at a 500 ms
                        // interval runs out after 20 passes.
                        if (AppWatcher.this.screenOffCountdown > 0) {
                            AppWatcher.this.screenOffCountdown -= interval;
                            if (AppWatcher.this.screenOffCountdown < 1) {
                                // The screen is still off when the countdown ends, so the loop
                                // stops and waits for a screen-on broadcast. The 0 written here
                                // keeps the countdown from running again.
                                if (!((PowerManager) AppWatcher.this.context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
                                    AppWatcher.this.screenOffCountdown = 0;
                                    AppWatcher.this.registerScreenOnReceiver();
                                    break;
                                }
                                // The screen came back before the countdown ended. The old
                                // one-shot receiver has already removed itself, so a new one is
                                // armed and the countdown goes idle.
                                AppWatcher.this.registerScreenOffReceiver();
                                AppWatcher.this.screenOffCountdown = -1;
                            }
                        }
                        if (blockWaitTime > 0) {
                            blockWaitTime -= interval;
                            // When the 30 s block period ends, the loop returns to the normal poll
                            // rate, for example after a shorter post-block or URL-wait interval.
                            if (blockWaitTime < 1) {
                                if (DebugConfig.debug) Log.d(TAG, "Blocking end!");
                                interval = AppWatcher.this.pollInterval;
                            }
                        }
                        // The wait is measured in slept time, not in passes.
                        if (FeatureFlags.isModern() && AppWatcher.this.waitingForUrl) AppWatcher.this.urlWaitTime += interval;
                    } else {
                        // An interval of 0, set when the checker reports more results, gives one
                        // pass without sleep before the normal rate returns.
                        interval = AppWatcher.this.pollInterval;
                    }
                    if (!AppUtil.isMonitoringEnabled() || !ResidentService.isRunning()) {
                        // The screen-off receiver goes with the thread; startWatching arms a new
                        // one for the next thread.
                        try {
                            AppWatcher.this.context.getApplicationContext().unregisterReceiver(AppWatcher.this.screenOffReceiver);
                        } catch (Exception ex) {}
                        break;
                    }
                    // overlayGuard can hold the whole loop back. Nothing below runs until it
                    // passes, not even the provisioning check.
                    if (!AppWatcher.this.overlayGuard.check(interval)) {
                        continue;
                    }
                    // Until the device is provisioned nothing is filtered. Provisioning is polled
                    // once per pass.
                    if (!provisioned) {
                        provisioned = AppWatcher.this.checkProvisioned();
                        continue;
                    }
                    ActivityChecker.CheckResult checkResult;
                    Boolean cleared;
                    // recheckFlag is read and reset to FALSE in the same synchronized block. A
                    // requestRecheck call therefore forces exactly one evaluation and is then used
                    // up.
                    synchronized (AppWatcher.this.recheckLock) {
                        // The top activity is read under recheckLock, so a requestRecheck made
                        // during the read cannot be lost between the read and the reset below.
                        checkResult = AppWatcher.this.activityChecker.getTopActivity(interval);
                        if (checkResult != null) {
                            int state = checkResult.state;
                            // State 2 always evaluates and records the package. State 1 evaluates
                            // while a block period runs and otherwise only on a recheck request.
                            // State 0 evaluates only on a recheck request.
                            if (state != 0) {
                                if (state != 1) {
                                    if (state == 2) {
                                        AppWatcher.this.lastBlockedPackage = checkResult.packageName;
                                        shouldCheck = true;
                                    }
                                } else if (blockWaitTime <= 0) {
                                    shouldCheck = AppWatcher.this.recheckFlag;
                                } else {
                                    shouldCheck = true;
                                }
                            } else {
                                shouldCheck = AppWatcher.this.recheckFlag;
                            }
                        } else {
                            shouldCheck = false;
                        }
                        // The same FALSE value is reused below to reset wakeFlag.
                        cleared = Boolean.FALSE;
                        AppWatcher.this.recheckFlag = cleared;
                    }
                    // Results with state above 1 bypass usageStatsGuard and clear guardSkip. For
                    // the rest, a denial ends the pass: on modern builds each time, and on legacy
                    // builds from the first denial until guardSkip is cleared. A null result also
                    // ends the pass here, so the code below always has a result.
                    if (checkResult == null) continue;
                    if (AppWatcher.this.usageStatsGuard != null) {
                        if (checkResult != null && checkResult.state > 1) {
                            if (guardSkip != 0) {
                                guardSkip = 0;
                            }
                        } else {
                            boolean isAllowed = AppWatcher.this.usageStatsGuard.check(interval);
                            if (FeatureFlags.isLegacy() && !isAllowed && guardSkip == 0) {
                                guardSkip = 1;
                            }
                            // On legacy builds a set guardSkip ends the pass even when the guard
                            // now allows. Only a result with state above 1 clears it.
                            if (FeatureFlags.isModern() && !isAllowed || checkResult == null || guardSkip != 0) {
                                continue;
                            }
                        }
                    }
                    boolean isCallbackBlocked;
                    if (AppWatcher.this.blockCallback != null) {
                        // A callback that accepts the activity marks the pass so that filtering is
                        // skipped below. That happens on every legacy build, and on modern builds
                        // only while no usage limit applies. On modern builds a refusal removes
                        // the callback and forces the next pass to evaluate.
                        if (AppWatcher.this.blockCallback.evaluate(checkResult.packageName, checkResult.className)) {
                            isCallbackBlocked = true;
                        } else {
                            if (FeatureFlags.isModern()) {
                                AppWatcher.this.setCallback(null);
                                AppWatcher.this.requestRecheck();
                            }
                            isCallbackBlocked = false;
                        }
                    } else isCallbackBlocked = false;
                    boolean wasUsageLimited = AppWatcher.this.usageLimited;
                    // The schedule check runs every pass that reaches this point, whether or not
                    // the pass will filter.
                    AppWatcher.this.usageLimited = AppWatcher.this.usageMonitor.check(interval, checkResult.packageName);
                    // A limit that has just started, or any active limit when the result reports a
                    // state of 1 or more, forces evaluation. A limit with an unchanged state-0
                    // result does not.
                    if (AppWatcher.this.usageLimited && (!wasUsageLimited || checkResult.state >= 1)) {
                        shouldCheck = true;
                    }
                    synchronized (AppWatcher.this.wakeFlagLock) {
                        // wakeFlag is read and reset under its lock, so a setWakeFlag call reaches
                        // the rating gate exactly once.
                        ratingGate.record(interval, checkResult.className, AppWatcher.this.wakeFlag);
                        AppWatcher.this.wakeFlag = cleared;
                    }
                    if (FeatureFlags.isModern() && AppWatcher.this.waitingForUrl) shouldCheck = true;
                    // The checker has more queued results, so the next pass runs without sleeping.
                    if (checkResult.hasMore) interval = 0;
                    if (shouldCheck) {
                        // break handled skips the rest of filtering but still arms the 30 s block
                        // period below. A continue inside this block starts the next pass without
                        // arming it.
                        handled: {
                            adminCheck: {
                                // Device-admin handling comes before all filtering. On modern
                                // builds admin state 1 opens ForceAddDeviceAdminActivity, 2
                                // sends the user home, and any other value falls through.
                                // On legacy builds needsAdminActivation opens ForceDialogActivity.
                                // Either action resets activityChecker and switches to
                                // postBlockInterval.
                                if (FeatureFlags.isModern()) {
                                    int adminState = AppWatcher.this.deviceAdminChecker.evaluateAdminState(checkResult.packageName, checkResult.className);
                                    if (adminState != 1) {
                                        if (adminState != 2) {
                                            break adminCheck;
                                        }
                                        AppWatcher.getInstance().goHome();
                                    } else {
                                        // A new task is required because the start comes from a
                                        // non-activity context.
                                        Intent intent = new Intent(AppWatcher.this.context, ForceAddDeviceAdminActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        AppWatcher.this.startActivityOnDisplays(intent);
                                    }
                                } else {
                                    if (!FeatureFlags.isLegacy() || !AppWatcher.this.deviceAdminChecker.needsAdminActivation(checkResult.packageName, checkResult.className)) {
                                        break adminCheck;
                                    }
                                    Intent intent = new Intent(AppWatcher.this.context, ForceDialogActivity.class);
                                    intent.putExtra("request_code", 1);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    AppWatcher.this.context.startActivity(intent);
                                }
                                AppWatcher.this.activityChecker.reset();
                                interval = AppWatcher.this.postBlockInterval;
                                break handled;
                            }
                            // An accepted activity is not filtered. On modern builds an active
                            // usage limit overrides the callback.
                            if (isCallbackBlocked && (FeatureFlags.isLegacy() || !AppWatcher.this.usageLimited)) {
                                continue;
                            }
                            // A temporary unblock lets every app through until it is reset.
                            if (AppUtil.isBlockingPaused()) continue;
                            // Both settings default to 1 when absent, so login and system
                            // protection count as on unless they are turned off.
                            boolean loginEnabled = ConfigStore.config.getInt(AppConstants.loginEnabledKey, 1) == 1;
                            boolean systemProtect = ConfigStore.settings.getInt(CommonSettings.useSystemProtectKey, 1) == 1;
                            boolean hasPermissionCheck = AppWatcher.this.hasPermissionCheck();
                            boolean isDbUpdating = FeatureFlags.isModern() && AppContext.dbState != 0;
                            // The pass stops when nothing could block (no usage limit, login off,
                            // system protection off, no permission check) or when a modern
                            // database update is running.
                            if (!AppWatcher.this.usageLimited && !loginEnabled && !systemProtect && !hasPermissionCheck || isDbUpdating) {
                                continue;
                            }
                            // This goes to the settings redirect only when system protection is on
                            // and isRedirectedSettingsScreen holds. That holds for an activity of
                            // an installed settings package that is not listed in settingsActivities,
                            // or on legacy builds a class listed in redirectedSettingsActivities.
                            // Everything else is filtered by rule.
                            if (!systemProtect || !AppWatcher.this.isRedirectedSettingsScreen(checkResult)) {
                                BlockRule rule = AppWatcher.this.ruleStore.findApp(checkResult.packageName);
                                // An app without a rule gets a temporary rule. A package the
                                // manager knows gets state 5 and its label, with FLAG_SYSTEM for
                                // system apps. An unknown package gets state 2, which blocks
                                // nothing unless later steps change it.
                                if (rule == null) {
                                    rule = new BlockRule();
                                    rule.appId = checkResult.packageName;
                                    PackageInfo packageInfo;
                                    try {
                                        packageInfo = AppWatcher.this.packageManager.getPackageInfo(checkResult.packageName, 0);
                                    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                                        nameNotFoundException.printStackTrace();
                                        packageInfo = null;
                                    }
                                    int newState;
                                    if (packageInfo != null && packageInfo.applicationInfo != null) {
                                        rule.name = AppWatcher.this.packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                                        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                                            rule.flags |= BlockRule.FLAG_SYSTEM;
                                        }
                                        newState = 5;
                                    } else {
                                        newState = 2;
                                    }
                                    rule.state = newState;
                                    String label = rule.name;
                                    // The package name stands in as the display name when the
                                    // label is missing or empty.
                                    if (label == null || label.length() < 1) {
                                        rule.name = rule.appId;
                                    }
                                }
                                int blockTargetState = rule.state;
                                boolean permissionTarget;
                                // The home app is never blocked and never gets a permission
                                // warning. A listed search activity inside a home package is
                                // filtered like any other app.
                                if (AppWatcher.this.homeChecker.isHomeApp(checkResult.packageName) && !AppWatcher.this.isSearchException(checkResult)) {
                                    permissionTarget = false;
                                    blockTargetState = 2;
                                } else if (!checkResult.packageName.equals(BrowserUtil.getLauncherPackage(AppWatcher.this.context))) {
                                    // With system protection on, system-protected rules and
                                    // uninstall screens get type 4 before any whitelist is
                                    // consulted.
                                    if (systemProtect && (rule.isSystemProtected() || AppWatcher.this.uninstallerActivities.contains(checkResult.className))) {
                                        blockTargetState = 4;
                                        permissionTarget = true;
                                    } else {
                                        // Whitelisted packages, whitelisted activities and
                                        // whitelisted rules end the pass without any action or
                                        // block period.
                                        if (rule.isWhitelisted() || AppWatcher.this.systemWhitelist.contains(checkResult.packageName) || AppWatcher.this.activityWhitelist.contains(checkResult.className)) {
                                            continue;
                                        }
                                        if (AppWatcher.this.usageLimited && rule.isUsageLimited()) {
                                            permissionTarget = true;
                                            blockTargetState = 1;
                                        } else if (!loginEnabled) {
                                            permissionTarget = true;
                                            blockTargetState = 2;
                                        } else {
                                            // With login on, the rule's stored state is the type,
                                            // for example 0, 3 or 5.
                                            permissionTarget = true;
                                        }
                                    }
                                } else {
                                    permissionTarget = true;
                                    blockTargetState = 2;
                                }
                                int[] categories;
                                // Type 3 blocks by category. A rule allowed by category gives 2.
                                // No categories at all gives 6 for a non-system app and 2 for a
                                // system app. Categories with none enabled in the mask give 2.
                                // Otherwise type 3 stays, with the enabled codes.
                                if (blockTargetState == 3) {
                                    if (rule.isAllowedByCategory()) {
                                        categories = null;
                                        blockTargetState = 2;
                                    } else {
                                        categories = AppWatcher.this.getCategories(rule);
                                        if (categories != null) {
                                            if (categories.length == 0) {
                                                if ((rule.flags & BlockRule.FLAG_SYSTEM) == 0L) {
                                                    blockTargetState = 6;
                                                } else {
                                                    blockTargetState = 2;
                                                }
                                            }
                                        } else {
                                            blockTargetState = 2;
                                        }
                                    }
                                } else {
                                    categories = null;
                                }
                                // System apps never get a type 5 screen.
                                if (blockTargetState == 5 && (rule.flags & BlockRule.FLAG_SYSTEM) == BlockRule.FLAG_SYSTEM) {
                                    blockTargetState = 2;
                                }
                                // Type 3 whose only enabled category is 62 becomes 8. Type 0
                                // becomes 8 only when the rule is a browser.
                                if (blockTargetState == 3 ? AppWatcher.this.isCategory62(categories) : blockTargetState == 0 && rule.isBrowser()) {
                                    blockTargetState = 8;
                                }
                                String redirectAppName;
                                // Only an unblocked activity with login on is checked for a
                                // redirect or an in-app browser category. A non-empty redirect
                                // name gives type 9; no redirect and some enabled browser
                                // categories give type 7.
                                if (loginEnabled && blockTargetState == 2) {
                                    redirectAppName = AppWatcher.this.getRedirectAppName(checkResult);
                                    if (redirectAppName == null) {
                                        categories = AppWatcher.this.getBrowserCategories(checkResult);
                                        if (categories != null) {
                                            blockTargetState = 7;
                                        }
                                    } else if (!redirectAppName.isEmpty()) {
                                        blockTargetState = 9;
                                    }
                                } else {
                                    redirectAppName = null;
                                }
                                String url;
                                // On modern builds a type 7 activity listed in exemptActivities
                                // waits for the accessibility service to report its URL, but only
                                // when getAccessibilityState() is 2. A reported URL gives type 10.
                                // While waiting, passes end early at urlWaitInterval, about ten
                                // passes of 100 ms. After 1000 ms the wait is dropped and type 7
                                // goes ahead.
                                if (FeatureFlags.isModern()) {
                                    if (blockTargetState == 7 && AppWatcher.this.isExempt(checkResult)) {
                                        url = "";
                                        if (AppWatcher.this.getAccessibilityState() == AccessChecker.SET) {
                                            // The first waiting pass starts the timer and switches
                                            // to the short interval. Later passes only read the
                                            // URL again.
                                            if (!AppWatcher.this.waitingForUrl) {
                                                AppWatcher.this.waitingForUrl = true;
                                                AppWatcher.this.urlWaitTime = 0;
                                                interval = AppWatcher.this.urlWaitInterval;
                                            }
                                            url = AccessibilityBlockService.peekLastUrl();
                                            // A URL from the accessibility service turns the block
                                            // into type 10 and ends the wait. An empty result
                                            // keeps waiting.
                                            if (!url.isEmpty()) {
                                                blockTargetState = 10;
                                                AppWatcher.this.waitingForUrl = false;
                                            }
                                        }
                                    } else {
                                        url = null;
                                    }
                                    // While waiting, the pass ends early without a block period.
                                    // For example, at 100 ms per pass the wait gives up on the
                                    // eleventh pass, after 1000 ms.
                                    if (AppWatcher.this.waitingForUrl) {
                                        if (AppWatcher.this.urlWaitTime < 1000) {
                                            continue;
                                        }
                                        AppWatcher.this.waitingForUrl = false;
                                        Log.d(TAG, "URL could not detect in time. Hierarchy may have changed.");
                                    }
                                    // The in-app browser activity with state 2 and no URL type is
                                    // not blocked on this pass. A recheck is requested and the
                                    // next pass runs after settingsBlockInterval; the block period
                                    // still starts.
                                    if (AppWatcher.this.isLineInAppBrowser(checkResult, blockTargetState) && checkResult.state == 2) {
                                        AppWatcher.this.requestRecheck();
                                        interval = AppWatcher.this.settingsBlockInterval;
                                        break handled;
                                    }
                                } else {
                                    url = null;
                                }
                                // Any type other than 2 shows the block screen with the type, the
                                // categories, the redirect name and the URL found above.
                                if (blockTargetState != 2) {
                                    if (DebugConfig.debug) {
                                        Log.d(TAG, String.format("DENY start blocking !! :%s", checkResult.className));
                                    }
                                    AppWatcher.this.launchBlockScreen(rule, blockTargetState, categories, redirectAppName, url);
                                } else {
                                    // A warning is shown only on modern builds with the permission
                                    // check on, for a warning target outside system UI, whose rule
                                    // is not enabled and whose flags have some bit outside 0x1e.
                                    // Otherwise the pass ends without action.
                                    if (!FeatureFlags.isModern() || !hasPermissionCheck || !permissionTarget || AppWatcher.this.systemUiPackages.contains(checkResult.packageName) || rule.enabled
                                            || (rule.flags & ~0x1eL) == 0L) {
                                        continue;
                                    }
                                    Intent intent = new Intent(AppWatcher.this.context, PermissionWarningActivity.class).setAction(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION).putExtra("appId", rule.appId).putExtra("name", rule.name).putExtra("flag", rule.flags);
                                    if (loginEnabled) {
                                        // The list of blocked activities is attached only with
                                        // login on, and only when it is non-empty.
                                        String[] blockActivities = AppWatcher.this.getBlackActivities(checkResult);
                                        if (blockActivities != null) intent.putExtra("blackActivity", blockActivities);
                                    }
                                    AppWatcher.this.startActivityOnDisplays(intent);
                                    Log.i(TAG, String.format("check permission: %s", rule));
                                }
                            } else {
                                if (DebugConfig.debug) Log.d(TAG, "SettingApp start blocking !!");
                                Intent intent;
                                if (FeatureFlags.isModern()) {
                                    // An app-info screen under the settings applications package
                                    // is sent to the details page of the current package. Any
                                    // other redirected screen goes to the main settings page.
                                    if (checkResult.className.startsWith("com.android.settings.applications")) {
                                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + checkResult.packageName));
                                    } else intent = new Intent(Settings.ACTION_SETTINGS);
                                } else intent = new Intent(AppWatcher.this.settingsAction);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                AppWatcher.this.context.startActivity(intent);
                                // The app's own settings screen is then opened on top of the
                                // system settings page. Which screen depends on the flavor and, on
                                // legacy builds, on the target model.
                                if (FeatureFlags.isModern()) {
                                    intent = new Intent(AppWatcher.this.context, MainPreference.class);
                                } else if (FeatureFlags.isLegacy()) {
                                    if (AppWatcher.this.isTargetDevice()) {
                                        intent = new Intent(AppWatcher.this.context, TargetDeviceSettingsActivity.class);
                                    } else {
                                        intent = new Intent(AppWatcher.this.context, SettingsActivity.class);
                                    }
                                }
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                AppWatcher.this.startActivityOnDisplays(intent);
                            }
                            // Runs after a block screen, a permission warning or a settings
                            // redirect, but not after the in-app browser recheck.
                            if (FeatureFlags.isLegacy() && FeatureFlags.isLicensed()) {
                                Notifications.showLicenseNotification();
                            }
                            // The checker is reset so that the next result reflects the activity
                            // that follows the block screen. The interval switches to the
                            // post-block wait.
                            AppWatcher.this.activityChecker.reset();
                            interval = AppWatcher.this.postBlockInterval;
                        }
                        // Every action that reaches here starts the 30 s period. During it, state
                        // 1 results are always evaluated, and when it ends the normal poll rate
                        // returns.
                        blockWaitTime = 30000;
                    }
                }
                if (FeatureFlags.isModern()){
                    AccessibilityBlockService.setServiceEnabled(false);
                }
                // The stop runs only after the loop has ended. Clearing watchThread last lets a
                // later startWatching start a fresh loop.
                AppWatcher.this.activityChecker.stop();
                AppWatcher.this.watchThread = null;
            }
        });
        watchThread.start();
    }

    public int getDbFlag() {
        // Passing 0 makes updateDbFlag read without writing.
        return updateDbFlag(0);
    }

    public String getUsageStatsLabel() {
        return usageStatsGuard.getStatus();
    }

    public int getOverlayState() {
        return this.overlayGuard.getState();
    }

    public void goHome() {
        // Returning to the home screen is left to the home checker's refresh.
        this.homeChecker.refresh();
    }

    public String getOverlayLabel() {
        return this.overlayGuard.getStatus();
    }

    /**
     * The pending decider is installed through setCallback, which also requests a recheck. A null
     * pending decider clears the callback.
     */
    public void restoreCallback() {
        this.setCallback(pendingCallback);
        pendingCallback = null;
    }

    /**
     * The flag bits record unfinished work: 0x1 is a pending refresh and 0x2 a pending upload. For
     * example, with flags = 3 and a refresh returning 5, flags becomes 2; a successful upload then
     * clears it to 0. A failed refresh keeps 0x1 and skips the upload. Passing true runs both steps
     * regardless of the bits.
     */
    public boolean syncAll(boolean force) {
        int flags = this.getDbFlag();
        final AppInfoStore ruleStore = this.ruleStore;
        if (ruleStore == null) {
            return false;
        }
        boolean ok = true;
        if (force || (flags & 0x1) == 0x1) {
            final int changed = ruleStore.refresh();
            // A negative count means the refresh failed. 0 clears the refresh bit without marking
            // an upload; a positive count also marks an upload.
            if (changed < 0) {
                flags |= 0x1;
                ok = false;
            }
            else {
                flags &= 0xFFFFFFFE;
                if (changed > 0) {
                    flags = (flags | 0x2);
                }
            }
        }
        // The upload runs only when no refresh failed before it in the same call.
        if (ok && (force || (flags & 0x2) == 0x2)) {
            if (!this.syncAppDatabase()) {
                flags |= 0x2;
                ok = false;
            }
            else {
                flags &= 0xFFFFFFFD;
            }
        }
        // The bits are saved on success and on failure, so any unfinished step is retried by the
        // next call without force.
        this.saveAppDbFlag(flags);
        return ok;
    }

    public ArrayList<String> getHomePackages() {
        return this.homeChecker.getHomePackages();
    }

    public int getDeviceAdminState() {
        return deviceAdminChecker.getState();
    }


    String getTosMessage(String label, String packageName) {
        // This package gets a fixed message. Every other package gets the label formatted into the
        // generic one.
        if (packageName.equals("com.google.android.gsf"))
            return AppUtil.getStringRes(R.string.tos_denied_google);
        return this.context.getString(R.string.tos_denied, label);
    }


    public Intent getLaunchIntent(String packageName) {

        Intent intent;
        int flags;
        // For this package the app's own BrowserActivity is opened on a fixed page instead of the
        // package's launcher entry.
        if (packageName.equals("com.google.android.gsf")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/smph_android/google_tos.php"), context, BrowserActivity.class);
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        } else {
            intent = packageManager.getLaunchIntentForPackage(packageName);
            // A package without a launcher activity gives null.
            if (intent == null)
                return null;
            // MULTIPLE_TASK together with NEW_TASK starts the app in a separate task instead of
            // bringing forward an existing one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
        }
        return intent.setFlags(flags);
    }


    public String getAppLabel(String packageName) {
        AppInfoStore store = this.ruleStore;
        // Null when the store is missing. Otherwise the label comes from the stored rules.
        if (store != null)
            return store.getLabel(packageName);
        return null;
    }


    public int getMode() {
        return deviceMode;
    }


    public ArrayList<BlockRule> getAppInfos(boolean allowed) {
        AppInfoStore store = ruleStore;
        // Null when the store is missing. Otherwise the store selects the rules by the allowed
        // value.
        if (store != null)
            return store.getApps(allowed);
        return null;
    }


    /**
     * Returns a fresh array on each call, so callers cannot change the list.
     */
    public String[] getRedirectedSettingsActivities() {
        return redirectedSettingsActivities.toArray(new String[redirectedSettingsActivities.size()]);
    }


    public String[] getSettingsPackages() {
        return settingsPackages.toArray(new String[settingsPackages.size()]);
    }


    public int getUsageStatsState() {
        return usageStatsGuard.getState();
    }

    public String[] getBlockActivities() {
        // The clone gets the generic settings sub-page entry added, while settingsActivities
        // itself is left unchanged.
        HashSet set = (HashSet) settingsActivities.clone();
        set.add("com.android.settings.SubSettings");
        return (String[]) set.toArray(new String[set.size()]);
    }

    /**
     * Same lookup as isExempt, but from raw names, for callers outside the watch loop.
     */
    public boolean isLineExempt(String packageName, String className) {
        return exemptActivities.containsKey(packageName) && exemptActivities.get(packageName).contains(className);
    }
}
