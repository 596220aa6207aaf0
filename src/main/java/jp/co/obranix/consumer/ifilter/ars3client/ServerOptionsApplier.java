/*
 * Turns a settings reply made of 'name:value' lines into entries in the options, common, bookmark
 * and exception stores, then triggers what those changes require. applyOptions compares each
 * incoming value with the stored one before overwriting it and sets flags for what changed. After
 * the loop it runs each follow-up once: the office-hours check, the distributed bookmark rebuild,
 * the browser UI refresh, and the monitoring restart. The cookie and form-data helpers work on new
 * threads and update both shared preferences and WebView state. applyAfterUpdate runs all
 * follow-ups unconditionally after an account switch, and notifyUsageLimits turns stored usage
 * counters into notifications.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.preference.PreferenceManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import app.cert.CertManager;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.BookmarkSettings;
import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.SettingsStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.BookmarkData;
import jp.co.obranix.consumer.ifilter.browser.Bookmarks;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.browser.BrowserSettings;
import jp.co.obranix.consumer.ifilter.browser.ResetEvent;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import jp.co.obranix.consumer.ifilter.service.ResidentService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class ServerOptionsApplier {

    private static final String LOG_TAG = "ars_client";

    protected int mode = 0;

    /**
     * Stored counters default to 1 and the extra-time end to 0. When the weekly or daily count
     * exceeds its limit, one warning shows both differences as computed. With week 130 against 120
     * and day 25 against 30, it reports 10 and -5.
     */
    static void notifyUsageLimits(final int useTimeByWeekLimit, final int useTimeByDayLimit,
                                  final int useTimeByDayLimitSub, final int useTimeByDayLimitSubUntil) {
        final SettingsStore prefs = ConfigStore.options;
        final int useTimeByWeek = prefs.getInt(AppConstants.USE_TIME_WEEK, 1);
        final int useTimeByDay = prefs.getInt(AppConstants.USE_TIME_DAY, 1);
        final int useTimeByDaySub = prefs.getInt(AppConstants.USE_TIME_DAY_SUB, 1);
        final long useTimeByDaySubUntil = prefs.getLong(AppConstants.USE_TIME_DAY_SUB_UNTIL, 0);
        if (useTimeByWeek > useTimeByWeekLimit || useTimeByDay > useTimeByDayLimit) {
            String title = AppUtil.getString(R.string.usage_limit_warning_title);
            String text = AppUtil.formatString(R.string.usage_limit_warning_text,
                    useTimeByWeek - useTimeByWeekLimit, useTimeByDay - useTimeByDayLimit);
            Notifications.showWarning(title, text);
        }
        // Extra time: if the stored end differs from the one passed in, a notice with its hour and
        // minute appears only while that end is still ahead. If the two are equal, a generic
        // notice is shown instead.
        if (useTimeByDaySub > useTimeByDayLimitSub) {
            if (useTimeByDaySubUntil != useTimeByDayLimitSubUntil) {
                // Falls back to the device clock when StrictTimeManager returns 0. The value is
                // cut to seconds because the stored end is in seconds, as the multiplication by
                // 1000 for toCalendar shows.
                long now = StrictTimeManager.getCurrentTime();
                if (now == 0) {
                    now = System.currentTimeMillis();
                }
                now = now / 1000;
                Calendar untilTime = AppUtil.toCalendar(useTimeByDaySubUntil * 1000);
                if (now < useTimeByDaySubUntil) {
                    String title = AppUtil.getString(R.string.extra_time_notice_title);
                    String text = AppUtil.formatString(R.string.extra_time_notice_until,
                            untilTime.get(Calendar.HOUR_OF_DAY), untilTime.get(Calendar.MINUTE));
                    Notifications.showNotification(title, text, false);
                }
            } else {
                String title = AppUtil.getString(R.string.extra_time_notice_title);
                String text = AppUtil.loadString(R.string.extra_time_notice);
                Notifications.showNotification(title, text, false);
            }
        }
    }

    /**
     * Cuts at the first '#' only when it is past the start: 'abc#x' gives 'abc', while '#x' is
     * returned whole, as are null and empty input.
     */
    public static String stripComment(String str) {
        if (str != null && str.length() != 0) {
            int index = str.indexOf("#");
            if (index > 0) {
                str = str.substring(0, index);
            }
        }
        return str;
    }

    public static void applyOptions(String optionBody) {
        // CR and LF each act as a delimiter, so CRLF endings and blank lines produce no empty
        // tokens.
        StringTokenizer tokenizer = new StringTokenizer(optionBody, "\r\n");
        boolean doCheckOffice = false;
        boolean doSetMonitoring = false;
        boolean doUpdateDistBookmarks = false;
        boolean doUpdateBrowserUI = false;
        boolean doUpdateBrowserTimeout = false;
        boolean doResetLastLocation = false;
        while (tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken();
            // Lines without ':' are ignored. The name ends at the first colon, so the value may
            // hold more colons: 'k:a:b' yields name 'k' and value 'a:b'.
            int pos = line.indexOf(":");
            if (pos != -1) {
                String name = line.substring(0, pos);
                String value = line.substring(pos + 1);
                if (AppContext.debugMode) {
                    Log.v(LOG_TAG, "Options name:" + name + " value:" + value);
                }
                // Every comparison with the stored value in this block must come before the
                // putString at its end, or no change could be detected.
                if (name.equals(AppConstants.OPTIONS_VERSION) || name.startsWith(AppConstants.OPTIONS_PREFIX)) {
                    // A differing filter value sets both changed flags. The comparison is skipped
                    // once both flags are already true.
                    if ((!AppContext.filtersChanged || !AppContext.settingsChanged) &&
                            (name.startsWith(AppConstants.FILTER_PREFIX)
                                    || name.startsWith(AppConstants.FILTER_LIST_PREFIX))) {
                        if (!value.equals(ConfigStore.options.getString(name))) {
                            AppContext.settingsChanged = AppContext.filtersChanged = true;
                        }
                    }
                    if (FeatureFlags.isMonitoring() || FeatureFlags.needsPermission()) {
                        if (name.startsWith(AppConstants.LOCATION_PREFIX)) {
                            if (!value.equals(ConfigStore.options.getString(name))) {
                                doResetLastLocation = true;
                            }
                        }
                    }
                    // Form-data and cookie changes are stored and applied at once, each on its own
                    // thread. Office-hours changes are only flagged, so the check runs once after
                    // the loop.
                    if (FeatureFlags.isSoho()) {
                        final SettingsStore prefs = ConfigStore.options;
                        if (name.equals(AppConstants.SAVE_FORM_DATA)) {
                            if (!value.equals(prefs.getString(name))) {
                                prefs.putString(name, value);
                                updateFormDataSetting();
                            }
                        } else if (name.equals(AppConstants.ACCEPT_COOKIES)) {
                            if (!value.equals(prefs.getString(name))) {
                                prefs.putString(name, value);
                                updateCookieSetting();
                            }
                        } else if (name.equals(AppConstants.OFFICE_MODE) ||
                                name.equals(AppConstants.OFFICE_START) ||
                                name.equals(AppConstants.OFFICE_END)) {
                            if (!value.equals(prefs.getString(name))) {
                                doCheckOffice = true;
                            }
                        }
                    }
                    ConfigStore.options.putString(name, value);

                } else if (name.equals(CommonSettings.commonVersionKey) || name.startsWith(CommonSettings.commonSetPrefix)) {
                    // A new SERVICE_ENABLED of '0' disables the service, and any other new value
                    // enables it. BROWSER_UI and CONTENTS_SETTING changes only set flags.
                    if (FeatureFlags.isSoho()) {
                        if (name.equals(CommonSettings.SERVICE_ENABLED)
                                && !value.equals(ConfigStore.common.getString(name))) {
                            AppUtil.setServiceEnabled(AppContext.context, !value.equals("0"));
                        } else if (name.equals(CommonSettings.BROWSER_UI)
                                && !value.equals(ConfigStore.common.getString(name))) {
                            doUpdateBrowserUI = true;
                        } else if (name.equals(CommonSettings.CONTENTS_SETTING)
                                && !value.equals(ConfigStore.common.getString(name))) {
                            doUpdateBrowserTimeout = true;
                        }
                    }
                    ConfigStore.common.putString(name, value);

                    // Monitoring builds flag every common line, changed or not. The location
                    // setting is compared with shared preferences after the loop.
                    if (FeatureFlags.isMonitoring()) {
                        doSetMonitoring = true;
                    }
                }

                // In SOHO builds this check runs for every line with a colon, independent of the
                // groups above. Any bookmark line triggers a rebuild, and exception authorities
                // are stored lowercase.
                if (FeatureFlags.isSoho()) {
                    if (name.equals(BookmarkSettings.bookmarkVersionKey) || name.startsWith(BookmarkSettings.bookmarkKeyPrefix)) {
                        ConfigStore.bookmarks.putString(name, value);
                        doUpdateDistBookmarks = true;
                    } else if (name.startsWith("soho_except_authority_")) {
                        ConfigStore.exceptAuthorities.putString(name, value.toLowerCase());
                    }else if (name.equals(AppConstants.EXPIRE_DATE)) {
                        // EXPIRE_DATE arrives as 14 digits in UTC and is stored as epoch
                        // milliseconds. The literal '0' is stored as int 0. Any other unparsable
                        // value is logged and skipped without flagging the browser timeout.
                        final SimpleDateFormat df =
                                new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            ConfigStore.options.putLong(name, df.parse(value).getTime());
                        } catch (ParseException pe) {
                            if (value.equals("0")) {
                                ConfigStore.options.putInt(name, 0);
                            } else {
                                Log.e(LOG_TAG, name + " parse error:" + value);
                                continue;
                            }
                        }
                        doUpdateBrowserTimeout = true;
                    }

                }
            }
        }

        // Deferred actions run at most once per call, however many lines set their flags. The
        // monitoring and location steps run only in non-SOHO builds.
        if (FeatureFlags.isSoho()) {
            if (doCheckOffice) {
                Browser.checkOffice.check();
            }
            if (doUpdateDistBookmarks) {
                updateDistBookmarks();
            }
            if (doUpdateBrowserUI || doUpdateBrowserTimeout) {
                sendBrowserUiUpdate(doUpdateBrowserTimeout);
            }
        } else {
            if (FeatureFlags.isMonitoring() && doSetMonitoring) {
                final SettingsStore prefs = ConfigStore.common;
                // MONITORING_LOCATION above 0 means on. Preferences are written and
                // ResidentService restarted only when this differs from the stored
                // 'monitoring_location' flag.
                boolean monitoringOn = prefs.getIntValue(CommonSettings.MONITORING_LOCATION) > 0;

                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                boolean needApply = false;

                if (monitoringOn != sharedPrefs.getBoolean("monitoring_location", false)) {
                    editor.putBoolean("monitoring_location", monitoringOn);
                    needApply = true;
                }
                
                if (needApply) {
                    editor.apply();
                    ResidentService.start(AppContext.context, 0);
                }
            }
            if (doResetLastLocation) {
                // A changed location option resets SendLogManager's base time to
                // StrictTimeManager's current time.
                SendLogManager.setBaseTime(StrictTimeManager.getCurrentTime());
            }
        }
    }

    /**
     * Runs on a new thread. When form data is blocked, privacy-data clearing is posted to the main
     * looper, save_formdata is copied to backup_save_formdata, and save_formdata is forced false.
     * Otherwise the backup, default true, is restored. apply() updates the in-memory preferences
     * at once, so the BrowserSettings sync sees the new value.
     */
    static void updateFormDataSetting() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final BrowserSettings bs = BrowserSettings.getInstance(AppContext.context);
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                final boolean saveFormData;
                if (AppUtil.isFormDataBlocked()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            bs.clearPrivacyData(AppContext.context, false);
                        }
                    });
                    editor.putBoolean("backup_save_formdata",
                            sharedPrefs.getBoolean("save_formdata", true));
                    saveFormData = false;
                } else {
                    saveFormData = sharedPrefs.getBoolean("backup_save_formdata", true);
                }
                editor.putBoolean("save_formdata", saveFormData);
                editor.apply();
                bs.syncSharedPreferences(AppContext.context, sharedPrefs);
            }
        });
        thread.start();
    }

    /**
     * Cookies are accepted only when ACCEPT_COOKIES is 1, except that a non-activated install
     * always accepts. The choice goes to the 'accept_cookies' preference and to CookieManager, and
     * refusing also removes every stored cookie.
     */
    static void updateCookieSetting() {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean acceptCookies = ConfigStore.options.getIntValue(AppConstants.ACCEPT_COOKIES) == 1;
                if (!AppUtil.isActivated()) {
                    acceptCookies = true;
                }
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("accept_cookies", acceptCookies);
                editor.apply();

                CookieManager.getInstance().setAcceptCookie(acceptCookies);
                if (!acceptCookies) {
                    CookieManager.getInstance().removeAllCookie();
                }
            }
        });
        thread.start();
    }

    /**
     * A timeout change in contents mode 0 drops the stored token time. While the browser is
     * active, BrowserActivity is started with the UPDATE_BROWSER_UI action so it can refresh.
     */
    protected static void sendBrowserUiUpdate(boolean doUpdateBrowserTimeout) {
        if (doUpdateBrowserTimeout && AppUtil.getContentsMode() == 0) {
            PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit()
                    .remove("d_contents_token_time")
                    .apply();
        }
        if (AppContext.browserActive) {
            Intent intent = new Intent(AppContext.context, BrowserActivity.class);
            intent.setAction("ACTION.UPDATE_BROWSER_UI").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.context.startActivity(intent);
        }
    }

    /**
     * Validates every stored entry first, then removes all distributed bookmarks and adds the
     * valid entries. Each keeps its original index i, so skipped entries leave gaps. A stored
     * count of 0 just removes them all.
     */
    protected static void updateDistBookmarks() {
        final SettingsStore prefs = ConfigStore.bookmarks;
        int bookmarkCount = prefs.getInt(BookmarkSettings.bookmarkCountKey, 0);
        ArrayList<BookmarkData> bookmarkList = new ArrayList<BookmarkData>(bookmarkCount);
        final String noTitle = AppContext.context.getString(R.string.bookmark_no_title);
        for (int i = 0; i < bookmarkCount; i++) {
            String bookmark = prefs.getString(String.format(BookmarkSettings.bookmarkDataKeyFormat, i));
            // Entries are 'url' or 'url', a tab, then 'title'. Any other field count is skipped,
            // and a missing title uses the bookmark_no_title string.
            String[] items = bookmark.split("\t");
            if (items.length != 1 && items.length != 2) {
                continue;
            }
            String url = AppUtil.normalizeUrl(items[0]).trim();
            try {
                if (!url.toLowerCase().startsWith("javascript:")) {
                    String scheme = new URI(url).getScheme();
                    if (!Bookmarks.urlHasAcceptableScheme(url)) {
                        if (scheme != null) {
                            Log.e(LOG_TAG, "Bookmark's scheme is not null.");
                            continue;
                        } else if (url.isEmpty() || url.charAt(0) == '/') {
                            Log.e(LOG_TAG, "Bookmark host length is zero.");
                            continue;
                        } else {
                            url = "http://" + url;
                            Uri uri;
                            try {
                                uri = Uri.parse(url);
                            } catch (NullPointerException e) {
                                Log.e(LOG_TAG, "updateDistBookmark", e);
                                continue;
                            }
                            if (uri == null || uri.getHost().length() == 0) {
                                Log.e(LOG_TAG, "Bookmark host length is zero.");
                                continue;
                            }
                            url = uri.toString();
                        }
                    }
                }
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "updateDistBookmark", e);
                continue;
            }

            String title = items.length == 1 ? noTitle : items[1];
            bookmarkList.add(new BookmarkData(url, title, i));
        }
        final ContentResolver cr = AppContext.context.getContentResolver();
        Bookmarks.removeAllDistBookmarks(cr);
        for (BookmarkData data : bookmarkList) {
            Bookmarks.addDistBookmark(cr, data.getUrl(), data.getTitle(), data.getIndex());
        }
    }

    /**
     * Re-applies every browser-side setting from the stored options, whether or not it changed.
     * Auto reset stays on only when isSelected is true and RESET_STARTUP_TYPE is 1, and the idle
     * timeout defaults to 300.
     */
    void applyAfterUpdate(final boolean isSelected) {
        updateFormDataSetting();
        updateCookieSetting();
        sendBrowserUiUpdate(true);
        Browser.checkOffice.check();

        AppUtil.setServiceEnabled(AppContext.context, !AppUtil.isServiceDisabled());
        // 自動終了が有効の場合、自動終了設定を更新する
        if (isSelected && ConfigStore.options.getInt(AppConstants.RESET_STARTUP_TYPE, 0) == 1) {
            // アプリ終了時のタイムアウト更新を行う
            ResetEvent.appStoppedEvent(ConfigStore.options.getInt(AppConstants.RESET_EXIT_TYPE, 0) == 0);
            // アイドル時のタイムアウトを更新を行う
            ResetEvent.setIdleTimeout(ConfigStore.options.getInt(AppConstants.RESET_IDLE_TIME, 300));
            ResetEvent.idleTimeoutEvent(ConfigStore.options.getInt(AppConstants.RESET_IDLE_TYPE, 0) == 1);

        } else {
            // 自動終了が無効の時は、自動終了を無効にする
            ResetEvent.appStoppedEvent(false);
            ResetEvent.idleTimeoutEvent(false);
        }

        // Emptying the bookmark store first makes updateDistBookmarks read a count of 0 and remove
        // all distributed bookmarks. A reset is then forced and all certificates are deleted.
        if (!isSelected) {

            ConfigStore.bookmarks.clear();

            updateDistBookmarks();

            ResetEvent.forceReset();
            CertManager.deleteAll();
        }

    }

    /**
     * Empties the private 'blockOff' preferences file, and apply() writes the change
     * asynchronously.
     */
    void clearBlockOffPrefs() {
        final SharedPreferences sharedPrefs = AppContext.context.
                getSharedPreferences("blockOff", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.clear();
        editor.apply();
    }
}
