/*
 * Builds a plain-text support report from device, storage, memory, settings, browsing-history and
 * logcat data. buildReport is the entry point. It calls the section builders in a fixed order, and
 * each returns its own StringBuilder holding a bracketed heading, key:value lines and a closing
 * blank line. The FeatureFlags edition checks decide which sections and lines appear. The sections
 * read global state: AppContext.context, the ConfigStore stores, the default SharedPreferences and
 * the AppWatcher singleton. The logcat dump goes last, and when the report would pass the byte
 * budget, trimLog drops its oldest lines so the newest ones stay.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.BookmarkSettings;
import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.StrictTimeManager;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserFunc;
import jp.co.obranix.consumer.ifilter.browser.BrowserSettings;
import jp.co.obranix.consumer.ifilter.http_client.DownloadUtil;
import talvirel.BrowserUtil;

/**
 * 端末情報・設定情報・システムログからサポート用のレポートを生成するユーティリティ
 */
public class SupportUtil {

    /**
     * Arguments for Runtime.exec. "-d" makes logcat print the buffered log and exit instead of
     * streaming, which lets systemLog's read loop reach end of stream. "-v time" puts a timestamp
     * on each line.
     */
    private static final String[] logcatCommand = new String[]{"logcat", "-d", "-v", "time"};

    /**
     * 端末情報
     *
     * @return 端末情報
     */
    private static StringBuilder deviceInfo() {
        // Section with the build properties, network address, SIM state and user agent. In the
        // device-admin edition it also writes the power state. It does not touch any stored
        // settings.
        StringBuilder sb = new StringBuilder();
        sb.append("[端末情報]").append("\n");
        sb.append("IPADDRESS:").append(AppUtil.getIpAddress()).append("\n");
        sb.append("BRAND:").append(Build.BRAND).append("\n");
        sb.append("RELEASE_VERSION:").append(Build.VERSION.RELEASE).append("\n");
        sb.append("CODENAME:").append(Build.VERSION.CODENAME).append("\n");
        // Each supported ABI is followed by a comma, so the list ends with a trailing comma, as in
        // "arm64-v8a,armeabi-v7a,".
        sb.append("CPU_ABI:");
        for (String abi : Build.SUPPORTED_ABIS) {
            sb.append(abi).append(',');
        }
        sb.append('\n');
        sb.append("HOST:").append(Build.HOST).append("\n");
        sb.append("MANUFACTURER:").append(Build.MANUFACTURER).append("\n");
        sb.append("USER:").append(Build.USER).append("\n");
        sb.append("DEVICE:").append(Build.DEVICE).append("\n");
        if (FeatureFlags.isTelMonitoringEdition()) {
            sb.append("DEVICE_TYPE:").append(DeviceInfo.getDeviceType()).append('\n');
        }
        sb.append("MODEL:").append(Build.MODEL).append("\n");
        sb.append("VERSION SDK:").append(Build.VERSION.SDK_INT).append("\n");
        sb.append("SECURITY PATCH:").append(Build.VERSION.SECURITY_PATCH).append('\n');
        // When the telephony service is missing, the three SIM lines keep their placeholders: the
        // "(未取得)" text for the operator fields and -1 for the state. That way the report always
        // has the same keys.
        TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = "(未取得)";
        String simOperatorName = "(未取得)";
        int simState = -1;
        if (tm != null) {
            simOperator = tm.getSimOperator();
            simOperatorName = tm.getSimOperatorName();
            simState = tm.getSimState();
        }
        sb.append("SIM_OPERATOR:").append(simOperator).append("\n");
        sb.append("SIM_OPERATOR_NAME:").append(simOperatorName).append("\n");
        sb.append("SIM_STATE:").append(simState).append("\n");
        sb.append(String.format("FINGERPRINT[%s]\n", Build.FINGERPRINT));
        // The user agent is the WebView default for this context, not the one a running browser
        // instance may have overridden.
        sb.append("USER_AGENT:").append(WebSettings.getDefaultUserAgent(AppContext.context)).append('\n');

        if (FeatureFlags.isDeviceAdminEdition()) {
            // This line and the two below run only in the device-admin edition. The service lookup
            // is not null-checked there, as it is for telephony above.
            PowerManager powerManager = (PowerManager) AppContext.context.getSystemService(Context.POWER_SERVICE);
            sb.append("POWER_SAVE:").append(powerManager.isPowerSaveMode()).append('\n');
            // The value is negated, so true means the package named here is NOT exempt from
            // battery optimizations, that is, the system may still restrict it.
            sb.append("BATTERY_OPTIMIZATIONS:").append(!powerManager.isIgnoringBatteryOptimizations("jp.co.obranix.consumer.ifilter")).append('\n');
        }
        sb.append('\n');
        return sb;
    }

    /**
     * アプリケーション禁止設定情報
     *
     * @return ブロッカー設定情報
     */
    private static StringBuilder blockerSettings() {
        // Section for the app-blocking edition only: watcher mode, stored category versions, the
        // watched app list, and the default home, browser and dialer apps. The 32 KB initial
        // capacity leaves room for the app list dump.
        StringBuilder sb = new StringBuilder(1024 * 32);
        sb.append("[アプリケーション禁止設定]").append("\n");
        // getMode() is used directly as an index into usageStatsKeys, so it must return a value
        // within that array's bounds.
        sb.append("mode:").append(AppWatcher.usageStatsKeys[AppWatcher.getInstance().getMode()]).append('\n');
        if (FeatureFlags.isDeviceAdminEdition()) {
            sb.append("status:").append(AppWatcher.getInstance().getUsageStatsState()).append('\n');
            sb.append("background status:").append(AppWatcher.getInstance().getOverlayState()).append('\n');
            sb.append("device admin status:").append(AppWatcher.getInstance().getDeviceAdminState()).append('\n');
        }
        sb.append("CATEGORY_APP_VERSION:").append(ConfigStore.generalSettings.getInt("CATEGORY_APP_VERSION")).append("\n");
        sb.append("CATEGORY_DB_VERSION:").append(ConfigStore.generalSettings.getInt("CATEGORY_DB_VERSION")).append("\n");
        sb.append(AppWatcher.getInstance().dumpAppList());
        sb.append('\n');
        sb.append("[デフォルトアプリ]\n");
        sb.append("home:");
        // Same trailing-comma format as the ABI list. An empty package list leaves "home:"
        // followed only by the newline.
        for (String cn : AppWatcher.getInstance().getHomePackages()) {
            sb.append(cn).append(',');
        }
        sb.append('\n');
        sb.append("browser:").append(BrowserUtil.getDefaultBrowser(AppContext.context)).append('\n');
        sb.append("dial:").append(BrowserUtil.getDefaultDialer(AppContext.context)).append("\n\n");
        return sb;
    }

    /**
     * コンフィグ設定情報
     *
     * @return コンフィグ設定情報
     */
    private static StringBuilder configSettings() {
        // Section for the browser edition. It dumps privacy, auto-initialise, environment,
        // bookmark, filter-exclusion, canceller-server and D-contents values from the ConfigStore
        // stores. For each store it uses the typed getter (getInt, getString, getLong) that
        // matches how that key is written.
        StringBuilder sb = new StringBuilder();
        sb.append("[プライバシー設定]").append("\n");
        sb.append(AppConstants.pluginKey1 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.pluginKey1)).append("\n");
        sb.append(AppConstants.pluginKey2 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.pluginKey2)).append("\n");
        sb.append(AppConstants.pluginKey3 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.pluginKey3)).append('\n');
        sb.append("\n");

        sb.append("[自動初期化]").append("\n");
        sb.append(AppConstants.autoInitKey1 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey1)).append("\n");
        sb.append(AppConstants.autoInitKey2 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey2)).append("\n");
        sb.append(AppConstants.autoInitKey3 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey3)).append("\n");
        sb.append(AppConstants.autoInitKey4 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey4)).append("\n");
        sb.append(AppConstants.autoInitKey5 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey5)).append("\n");
        sb.append(AppConstants.autoInitKey6 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey6)).append("\n");
        sb.append(AppConstants.autoInitKey7 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey7)).append("\n");
        sb.append(AppConstants.autoInitKey8 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.autoInitKey8)).append("\n");
        sb.append("\n");

        sb.append("[環境設定]").append("\n");
        sb.append(CommonSettings.clipboardEnableKey + ":").append(ConfigStore.generalSettings.getString(CommonSettings.clipboardEnableKey)).append("\n");
        sb.append(CommonSettings.downloadEnableKey + ":").append(ConfigStore.generalSettings.getString(CommonSettings.downloadEnableKey)).append("\n");
        sb.append(CommonSettings.urlEditEnableKey + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.urlEditEnableKey)).append("\n");
        sb.append(CommonSettings.untrustedSiteAccessEnableKey + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.untrustedSiteAccessEnableKey)).append("\n");
        sb.append(CommonSettings.untrustedSiteAccessEnableVer2Key + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.untrustedSiteAccessEnableVer2Key)).append("\n");
        sb.append(CommonSettings.startpageEditEnableKey + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.startpageEditEnableKey)).append("\n");
        sb.append(CommonSettings.startpageUrlKey + ":").append(ConfigStore.generalSettings.getString(CommonSettings.startpageUrlKey)).append("\n");
        sb.append(CommonSettings.screenshotEnableKey + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.screenshotEnableKey)).append("\n");
        sb.append(CommonSettings.popupBlockModeKey + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.popupBlockModeKey)).append("\n");
        sb.append(AppConstants.envKey1 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.envKey1)).append('\n');
        sb.append(AppConstants.envKey2 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.envKey2)).append('\n');
        sb.append(AppConstants.envKey3 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.envKey3)).append('\n');
        sb.append("\n");

        sb.append("[ブックマーク設定]").append("\n");
        sb.append(BookmarkSettings.bookmarkVersionKey + ":").append(ConfigStore.bookmarkSettings.getInt(BookmarkSettings.bookmarkVersionKey)).append("\n");
        sb.append(CommonSettings.bookmarkEnableKey + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.bookmarkEnableKey)).append("\n");
        // The stored count drives the loop. A count of zero or less writes only the count line and
        // no bookmark entries.
        int bookmarkCount = ConfigStore.bookmarkSettings.getInt(BookmarkSettings.bookmarkCountKey);
        sb.append(BookmarkSettings.bookmarkCountKey + ":").append(bookmarkCount).append("\n");
        if (bookmarkCount > 0) {
            for (int i = 0; i < bookmarkCount; i++) {
                // The key is formatted from bookmarkDataKeyFormat with the 0-based index twice:
                // once as the printed label and once as the lookup key. The label therefore always
                // equals the key that was read.
                sb.append(String.format(BookmarkSettings.bookmarkDataKeyFormat, i) + ":")
                        .append(ConfigStore.bookmarkSettings.getString(String.format(BookmarkSettings.bookmarkDataKeyFormat, i)))
                        .append("\n");
            }
        }
        sb.append("\n");

        sb.append("[フィルター除外設定]").append('\n');
        sb.append(AppConstants.exceptKey + ":").append(ConfigStore.urlSettings.getInt(AppConstants.exceptKey)).append('\n');
        sb.append("soho_except_authority_version:").append(ConfigStore.exceptSettings.getInt("soho_except_authority_version")).append('\n');
        // As with bookmarks, the stored count sets how many entries are read. A count of zero or
        // less skips the loop.
        int count = ConfigStore.exceptSettings.getInt("soho_except_authority_count");
        sb.append("soho_except_authority_count:").append(count).append('\n');
        for (int i = 0; i < count; i++) {
            // Keys are zero-padded to three digits. For example i = 7 gives
            // "soho_except_authority_data_007" and i = 12 gives "soho_except_authority_data_012".
            String key = String.format("soho_except_authority_data_%03d", i);
            sb.append(key + ":").append(ConfigStore.exceptSettings.getString(key)).append('\n');
        }
        sb.append('\n');

        sb.append("[キャンセラサーバ設定]").append('\n');
        sb.append(AppConstants.carrierKey1 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.carrierKey1)).append('\n');
        sb.append(AppConstants.carrierKey2 + ":").append(ConfigStore.urlSettings.getString(AppConstants.carrierKey2)).append('\n');
        sb.append(AppConstants.carrierKey3 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.carrierKey3)).append('\n');
        sb.append("state:").append(Browser.checkOffice.getState()).append('\n');
        sb.append('\n');
        sb.append("[Dコンテンツ]\n");
        sb.append(CommonSettings.useDContentsKey + ":").append(ConfigStore.generalSettings.getInt(CommonSettings.useDContentsKey)).append('\n');
        sb.append(AppConstants.dContentsKey + ":").append(ConfigStore.urlSettings.getLong(AppConstants.dContentsKey)).append('\n');
        // Read from the default SharedPreferences, not from ConfigStore. A missing key prints -1,
        // which keeps "absent" apart from a real timestamp.
        sb.append("d_contents_token_time:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("d_contents_token_time", -1)).append('\n');
        sb.append('\n');
        return sb;
    }

    /**
     * 実行されているブラウザの設定情報
     *
     * @return ブラウザ設定情報
     */
    private static StringBuilder browserSettings() {
        // Section with the local clock from StrictTimeManager plus the browser's display and
        // privacy options, taken from the BrowserSettings instance for the app context.
        StringBuilder sb = new StringBuilder(512);
        sb.append("[ブラウザ設定]");
        sb.append("\n");
        // ブラウザの設定情報を取得
        BrowserSettings browserSettings = BrowserSettings.getInstance(AppContext.context);
        final long localTime = StrictTimeManager.getCurrentTime();
        sb.append("ローカルタイムスタンプ:").append(localTime).append("\n");
        // Calendar.MONTH is zero-based, hence the +1 below. Fields are not zero-padded, so 2:05:03
        // on 9 March prints as ".../3/9 2:5:3".
        Calendar calendar = AppUtil.toCalendar(localTime);
        sb.append("ローカル時間:")
                .append(calendar.get(Calendar.YEAR) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.DAY_OF_MONTH) + " "
                        + calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND))
                .append("\n");

        sb.append("テキストサイズ:").append(browserSettings.getTextSize().toString())
                .append("\n");
        // The browser edition reports its stored popup mode string (empty when unset). Other
        // editions report whether JavaScript may open windows on its own.
        if (FeatureFlags.isBrowserEdition()) {
            sb.append("ポップアップ:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getString("block_popup_mode", "")).append('\n');
        } else {
            sb.append("ポップアップウィンドウをブロック:").append(browserSettings.getJavaScriptCanOpenWindowsAutomatically()).append("\n");
        }
        sb.append("画像の読み込み:").append(browserSettings.getLoadsImagesAutomatically())
                .append("\n");
        sb.append("スタートページ設定:").append(browserSettings.getHomePage()).append("\n");
        sb.append("フォームデータを保存:").append(browserSettings.getSaveFormData()).append("\n");
        sb.append("位置情報を有効にする:").append(browserSettings.getGeolocationEnabled()).append("\n");
        sb.append("デバッグモード:").append(AppContext.debugMode).append("\n");
        if (FeatureFlags.isBrowserEdition()) {
            // The label comes from a string resource. When "download_for_vpn" has never been
            // stored, the default comes from DownloadUtil.shouldDownloadForVpn(), so the line
            // shows the value actually in effect.
            sb.append(AppUtil.getResString(R.string.downloadTrustedSiteSettingKey)).append(':').append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("download_for_vpn", DownloadUtil.shouldDownloadForVpn())).append('\n');
        }
        sb.append("\n");
        return sb;
    }

    /**
     * 共通設定情報
     *
     * @return 共通設定情報
     */
    private static StringBuilder commonSettings() {
        // Section with the app version, identifiers, authentication state, server endpoints and
        // protection switches held in ConfigStore.generalSettings. The edition flags add or swap
        // some lines.
        StringBuilder sb = new StringBuilder(512);
        sb.append("[共通設定]").append("\n");
        sb.append("VERSION CODE:").append(202031).append("\n");
        // trim strips whitespace at both ends of the joined "version prefix" string, such as the
        // separating space when carrierPrefix is blank.
        sb.append("VERSION NAME:").append(String.format("%s %s", "2.02.03.0001", AppConfig.carrierPrefix).trim()).append("\n");
        sb.append("SERIALID:").append(ConfigStore.generalSettings.getString("SERIALID")).append("\n");
        sb.append("ARID:").append(ConfigStore.generalSettings.getString("ARID")).append("\n");
        sb.append("HDID:").append(ConfigStore.generalSettings.getString("HDID")).append("\n");
        if (FeatureFlags.isDeviceAdminEdition()) {
            sb.append("SUB_HDID:").append(ConfigStore.generalSettings.getString("SUB_HDID")).append("\n");
        }
        sb.append("AUTH_STATUS:").append(ConfigStore.generalSettings.getString("AUTH_STATUS")).append("\n");
        sb.append("AUTH_EXPIRE_TIME:").append(ConfigStore.generalSettings.getString("AUTH_EXPIRE_TIME")).append("\n");
        if (FeatureFlags.isBrowserEdition()) {
            sb.append("AUTH_LAST_UPDATE:").append(ConfigStore.generalSettings.getString("AUTH_LAST_UPDATE")).append("\n");
        }
        // The tel-monitoring edition reports the cached management password key. Every other
        // edition reports MANAGE_PASSWORD.
        if (FeatureFlags.isTelMonitoringEdition()) {
            sb.append("MANAGE_PASSWORD_CACHE:").append(ConfigStore.generalSettings.getString("MANAGE_PASSWORD_CACHE")).append("\n");
        } else {
            sb.append("MANAGE_PASSWORD:").append(ConfigStore.generalSettings.getString("MANAGE_PASSWORD")).append("\n");
        }
        final int useTimeSec = ConfigStore.generalSettings.getInt("USE_TIME");
        // USE_TIME is read as seconds and converted by integer division, so partial minutes are
        // dropped. For example 3599 s gives 59 and 125 s gives 2.
        final int useTimeMin = useTimeSec / 60;
        sb.append("USE_TIME:").append(AppUtil.formatMinutes(useTimeMin)).append("分\n");
        sb.append("ARS_SERVER_HOST:").append(ConfigStore.generalSettings.getString("ARS_SERVER_HOST")).append("\n");
        sb.append("ARS_SERVER_PORT:").append(ConfigStore.generalSettings.getString("ARS_SERVER_PORT")).append("\n");
        // The receiver host is only written for the device-admin and tel-monitoring editions, but
        // the receiver port line below is written for every edition.
        if (FeatureFlags.isDeviceAdminEdition() || FeatureFlags.isTelMonitoringEdition()) {
            sb.append("RECEIVER_SERVER_HOST:").append(ConfigStore.generalSettings.getString("RECEIVER_SERVER_HOST")).append("\n");
        }
        sb.append("RECEIVER_SERVER_PORT:").append(ConfigStore.generalSettings.getString("RECEIVER_SERVER_PORT")).append("\n");
        if (FeatureFlags.isDeviceAdminEdition() || FeatureFlags.isTelMonitoringEdition()) {
            sb.append(CommonSettings.useSystemProtectKey).append(":").append(ConfigStore.generalSettings.getString(CommonSettings.useSystemProtectKey)).append("\n");
            sb.append(CommonSettings.useDeviceAdminKey).append(":").append(ConfigStore.generalSettings.getString(CommonSettings.useDeviceAdminKey)).append("\n");
            if (FeatureFlags.isDeviceAdminEdition()) {
                sb.append(CommonSettings.checkIntervalKey).append(":").append(ConfigStore.generalSettings.getString(CommonSettings.checkIntervalKey)).append("\n");
                sb.append(CommonSettings.locationHistoryKey).append(":").append(ConfigStore.generalSettings.getString(CommonSettings.locationHistoryKey)).append("\n");
            }
        }
        sb.append(CommonSettings.commonVersionKey + ":").append(ConfigStore.generalSettings.getString(CommonSettings.commonVersionKey)).append("\n");
        sb.append("\n");
        return sb;
    }

    /**
     * ファイルシステムの情報
     *
     * @return ファイルシステムの空き情報
     */
    private static StringBuilder fileSystemInfo() {
        // Section with the total and free size of the external storage volume, each formatted by
        // formatBytes.
        StringBuilder sb = new StringBuilder();

        final String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
        sb.append("[ファイルシステム情報]").append('\n');
        // If StatFs throws IllegalArgumentException for the path, the section holds "ERROR" in
        // place of both size lines and still ends with its blank line.
        try {
            final StatFs stat = new StatFs(dir);
            final long blockSize = stat.getBlockSize();
            final long blockCount = stat.getBlockCount();
            final long availableBlocks = stat.getAvailableBlocks();

            // The block values are widened to long before multiplying, so large volumes do not
            // overflow int. For example 1,000,000 blocks of 4096 bytes gives 4,096,000,000, which
            // is above Integer.MAX_VALUE.
            final long totalBytes = blockCount * blockSize;
            // Only available blocks are counted, so this is the space open to the app, which may
            // be less than the raw free blocks.
            final long freeBytes = availableBlocks * blockSize;

            sb.append("TOTAL DISK:").append(formatBytes(totalBytes)).append('\n');
            sb.append("FREE DISK:").append(formatBytes(freeBytes)).append('\n');
        } catch (IllegalArgumentException e) {
            sb.append("ERROR").append("\n");
        }
        sb.append('\n');
        return sb;
    }

    /**
     * フィルター関連設定情報
     *
     * @return フィルター関連設定情報
     */
    private static StringBuilder filterSettings() {
        // Section listing the filter values in ConfigStore.urlSettings. Each key uses the getter
        // that matches its stored type. The device-admin, tel-monitoring and browser flags decide
        // which of the later keys are written.
        StringBuilder sb = new StringBuilder();

        sb.append("[フィルター設定]").append("\n");
        sb.append(AppConstants.filterKey1 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey1)).append("\n");
        sb.append(AppConstants.filterKey2 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey2)).append("\n");
        sb.append(AppConstants.filterKey3 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey3)).append("\n");
        sb.append(AppConstants.filterKey4 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey4)).append("\n");
        sb.append(AppConstants.filterKey5 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey5)).append("\n");
        sb.append(AppConstants.filterKey6 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey6)).append("\n");
        sb.append(AppConstants.filterKey7 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey7)).append("\n");
        sb.append(AppConstants.filterKey8 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey8)).append("\n");
        sb.append(AppConstants.filterKey9 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey9)).append("\n");
        sb.append(AppConstants.filterKey10 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey10)).append("\n");
        sb.append(AppConstants.filterKey11 + ":").append(ConfigStore.urlSettings.getLong(AppConstants.filterKey11)).append("\n");
        sb.append(AppConstants.filterKey12 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey12)).append("\n");
        sb.append(AppConstants.filterKey13 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey13)).append("\n");
        sb.append(AppConstants.filterKey14 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey14)).append("\n");
        sb.append(AppConstants.filterKey15 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey15)).append("\n");
        sb.append(AppConstants.filterKey16 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey16)).append("\n");
        sb.append(AppConstants.filterKey17 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey17)).append("\n");
        sb.append(AppConstants.filterKey18 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey18)).append("\n");
        sb.append(AppConstants.filterKey19 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey19)).append("\n");
        sb.append(AppConstants.filterKey20 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey20)).append("\n");
        sb.append(AppConstants.filterKey21 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey21)).append("\n");
        sb.append(AppConstants.filterKey22 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey22)).append("\n");
        sb.append(AppConstants.filterKey23 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey23)).append("\n");
        sb.append(AppConstants.filterKey24 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey24)).append("\n");
        sb.append(AppConstants.filterKey25 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey25)).append("\n");
        sb.append(AppConstants.filterKey26 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey26)).append("\n");
        if (FeatureFlags.isDeviceAdminEdition() || FeatureFlags.isTelMonitoringEdition()) {
            sb.append(AppConstants.filterKey27 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey27)).append("\n");
        }
        sb.append("allow embed youtube:").append(AppContext.ratingAllowed).append('\n');
        // nextRatingTime is treated as epoch milliseconds, and Date.toString prints it in the
        // default time zone and format.
        sb.append("youtube rating expire time:").append(new Date(AppContext.nextRatingTime)).append('\n');
        if (FeatureFlags.isDeviceAdminEdition() || FeatureFlags.isTelMonitoringEdition()) {
            sb.append(AppConstants.filterKey28 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey28)).append("\n");
            sb.append(AppConstants.filterKey29 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey29)).append("\n");
            sb.append(AppConstants.filterKey30 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey30)).append("\n");
            sb.append(AppConstants.filterKey31 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey31)).append("\n");
            sb.append(AppConstants.filterKey32 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey32)).append("\n");
            sb.append(AppConstants.filterKey33 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey33)).append("\n");
            sb.append(AppConstants.filterKey34 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey34)).append("\n");
        }
        sb.append(AppConstants.filterKey35 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey35)).append("\n");
        // Neither branch ends its line. The append that follows starts with "\n", which closes
        // whichever of the two lines was written.
        if (FeatureFlags.isBrowserEdition()) {
            sb.append(AppConstants.filterKey36 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey36));
        } else {
            sb.append(AppConstants.filterKey37 + ":").append(ConfigStore.urlSettings.getString(AppConstants.filterKey37));
        }
        sb.append("\n")
                .append(AppConstants.filterKey38 + ":").append(ConfigStore.urlSettings.getInt(AppConstants.filterKey38)).append("\n");
        sb.append("\n");
        return sb;
    }

    /**
     * ブラウザの閲覧履歴
     *
     * @return ブラウザの閲覧履歴
     */
    private static StringBuilder browsingHistory() {
        // Section listing the URLs visited in the last 24 hours, newest first, from the content
        // provider at AppConfig.bookmarksUri.
        StringBuilder sb = new StringBuilder();

        sb.append("[履歴一覧]").append("\n");
        // The cutoff is the current StrictTimeManager time minus 86,400,000 ms (24 × 60 × 60 ×
        // 1000). The L suffix does the arithmetic in long. Rows also need at least one visit.
        String whereClause = "visits > 0 AND date > " + (StrictTimeManager.getCurrentTime() - 24 * 60 * 60 * 1000L);

        ContentResolver contentResolver = AppContext.context.getContentResolver();
        // A null cursor, for example when the provider cannot be resolved, just leaves the heading
        // and blank line.
        Cursor cursor = contentResolver.query(AppConfig.bookmarksUri, BrowserFunc.HISTORY_PROJECTION, whereClause, null, "date DESC");

        if (cursor != null) {
            // 実データがある場合、一覧を作成
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 of HISTORY_PROJECTION is read as the URL, so any change to that
                    // projection's order must keep the URL at index 1.
                    String url = cursor.getString(1);
                    sb.append("url:").append(url).append("\n");
                } while (cursor.moveToNext());
            }
            // The cursor is closed right after the loop. An exception thrown while reading would
            // skip this close.
            cursor.close();
        }

        sb.append("\n");
        return sb;
    }

    /**
     * バイトサイズを単位付きの文字列に変換する
     *
     * @param bytes バイトサイズ
     * @return バイトサイズの表現文字列
     */
    private static String formatBytes(long bytes) {
        // Values under 1024 print as plain bytes, for example 512 gives "512[Byte]". Larger ones
        // print the raw count, then the value scaled to the largest unit not above it, with one
        // decimal place.
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        if (bytes < 1024L) {
            return String.format("%d[Byte]", bytes);
        }
        // The unit index is floor(log base 1024 of bytes). For 1536 this is 1.058, truncated to 1,
        // giving "1536 / 1.5[KB]". For 3,221,225,472 it is 3, giving "3221225472 / 3.0[GB]". A
        // long can reach at most index 6 (EB), the last entry in units.
        int digitGroups = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%d / %.1f[%s]", bytes, bytes / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * 拡張設定
     *
     * @return 拡張設定
     */
    private static StringBuilder extraSettings() {
        // Section with local version settings, device name, monitoring switches, location
        // providers and assorted counters and timestamps. Most lines only appear in the
        // device-admin or tel-monitoring editions. The error-report send time is written for every
        // edition.
        StringBuilder sb = new StringBuilder(1024);
        if (FeatureFlags.isDeviceAdminEdition() || FeatureFlags.isTelMonitoringEdition()) {
            sb.append("[バージョン設定]").append("\n");
            sb.append("local_settings_os_version:").append(ConfigStore.generalSettings.getString("local_settings_os_version")).append("\n");
            sb.append("local_settings_client_version:").append(ConfigStore.generalSettings.getString("local_settings_client_version")).append("\n");
            if (FeatureFlags.isDeviceAdminEdition()) {
                sb.append("local_settings_linkage_type:").append(ConfigStore.generalSettings.getString("local_settings_linkage_type")).append('\n');
            }
        }
        sb.append("[端末名設定]").append("\n");
        sb.append("devicename:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getString("devicename", "")).append("\n");
        sb.append("devicename_updated:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("devicename_updated", false)).append("\n");
        if (FeatureFlags.isDeviceAdminEdition() || FeatureFlags.isTelMonitoringEdition()) {
            sb.append("[モニタリング設定]").append("\n");
            sb.append("monitoring_web:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("monitoring_web", false)).append("\n");
            if (FeatureFlags.isTelMonitoringEdition()) {
                sb.append("monitoring_tel:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("monitoring_tel", false)).append("\n");
            }
            sb.append("monitoring_location:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("monitoring_location", false)).append("\n");
            sb.append("monitoring_updated:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("monitoring_updated", false)).append("\n");
            if (FeatureFlags.isTelMonitoringEdition()) {
                sb.append("granted_location:");
                // A missing key prints "null" rather than the false default, so "never asked"
                // stays separate from "denied".
                if (!PreferenceManager.getDefaultSharedPreferences(AppContext.context).contains("granted_location")) {
                    sb.append("null").append('\n');
                } else {
                    sb.append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("granted_location", false)).append('\n');
                }
            }
            sb.append("Location Providers:");
            // From Android S the provider states come from AppUtil as four booleans. Before S the
            // raw LOCATION_PROVIDERS_ALLOWED secure setting is printed as it is stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                StringBuilder builder = new StringBuilder();
                // 0:gps 1:network 2:fused 3:passive の有効状態
                boolean[] states = AppUtil.getLocationProviderStates();
                if (states[0]) {
                    builder.append("gps").append(',');
                }
                if (states[1]) {
                    builder.append("network").append(',');
                }
                if (states[2]) {
                    builder.append("fused").append(',');
                }
                if (states[3]) {
                    builder.append("passive").append(',');
                }
                // The substring drops the trailing comma from the last provider added. When no
                // provider is enabled nothing is written, leaving "Location Providers:" empty.
                if (builder.length() != 0) {
                    sb.append(builder.substring(0, builder.length() - 1));
                }
            } else {
                String locSource = Settings.Secure.getString(AppContext.context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // If the setting is null, StringBuilder.append writes the text "null".
                sb.append(locSource);
            }
            sb.append('\n');
            if (FeatureFlags.isTelMonitoringEdition()) {
                sb.append("usage_stats_agreement:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("usage_stats_agreement", false)).append('\n');
            }
            sb.append("[その他の設定]").append('\n');
            if (FeatureFlags.isDeviceAdminEdition()) {
                // The boolean argument is passed as written. The array is printed in
                // Arrays.toString's bracketed, comma-separated form.
                sb.append("permission:").append(Arrays.toString(Permissions.getRequiredPermissions(true))).append('\n');
                sb.append("done_first_settings:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("done_first_settings", false)).append('\n');
                sb.append("update_notification:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("update_notification", false)).append("\n");
                sb.append("rules_agree:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("rules_agree", false)).append("\n");
            }
            sb.append("app_db_flag:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("app_db_flag", 0)).append('\n');
            // The various -1 and 0 defaults mark keys that were never stored, so they can be told
            // apart from real times and counts.
            sb.append("emergency_call_time:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("emergency_call_time", -1l)).append("\n");
            sb.append("loc_shift_time:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("loc_shift_time", -1)).append("\n");
            if (FeatureFlags.isDeviceAdminEdition()) {
                sb.append("app_setting_list:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getString("app_setting_list", "")).append("\n");
            }
            sb.append("send_logs_failed_count:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("send_logs_failed_count", -1)).append('\n');
            if (FeatureFlags.isTelMonitoringEdition()) {
                sb.append("activate_count2:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("activate_count2", -1)).append("\n");
                sb.append("activate_next_time2:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("activate_next_time2", -1l)).append("\n");
                sb.append("activate_last_try_time2:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("activate_last_try_time2", -1l)).append("\n");
                sb.append("reg_mgr:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("reg_mgr", -1)).append("\n");
                sb.append("agreement:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("agreement", 0)).append('\n');
            }
            sb.append("app_cancel_request_time:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("app_cancel_request_time", -1l)).append('\n');
            if (FeatureFlags.isTelMonitoringEdition()) {
                sb.append("num_failed_auth_for_limited_settings:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("num_failed_auth_for_limited_settings", -1)).append("\n");
                sb.append("last_datetime_to_auth_for_limited_settings:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("last_datetime_to_auth_for_limited_settings", -1l)).append('\n');
            }
        }
        sb.append("error_report_send_time:").append(PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("error_report_send_time", -1l)).append('\n');
        sb.append('\n');
        return sb;
    }

    /**
     * メモリの情報
     *
     * @return メモリ情報
     */
    public static StringBuilder memoryInfo() {
        // Mixes two sources. The Runtime values describe this process's Java heap, while
        // MemoryInfo gives the system-wide available memory, the low-memory threshold and whether
        // the system is below it.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) AppContext.context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        Runtime runtime = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder(512);
        sb.append("[メモリ情報]").append("\n");
        sb.append("TOTAL_MEMORY:").append(formatBytes(runtime.totalMemory())).append("\n");
        sb.append("FREE_MEMORY:").append(formatBytes(runtime.freeMemory())).append("\n");
        // USED_MEMORY is heap in use: the heap currently allocated minus its free part. It is not
        // the system's used memory.
        sb.append("USED_MEMORY:").append(formatBytes(runtime.totalMemory() - runtime.freeMemory())).append("\n");
        sb.append("MAX_MEMORY:").append(formatBytes(runtime.maxMemory())).append("\n");
        sb.append("AVAILMEM:").append(formatBytes(mi.availMem)).append("\n");
        sb.append("THRESHOLD:").append(formatBytes(mi.threshold)).append("\n");
        sb.append("LOWMEMORY:").append(mi.lowMemory).append("\n");
        sb.append("\n");
        return sb;
    }

    /**
     * サポートデータを生成
     *
     * @param cutSizeBytes 上限サイズから差し引くバイトサイズ
     * @return データ文字列
     */
    public static String buildReport(int cutSizeBytes) {

        // The sections go in a fixed order. The browser and blocker editions each add their own
        // section. The device-admin and tel-monitoring editions add extraSettings after the
        // browsing history.
        StringBuilder sb = new StringBuilder(1024 * 20);
        sb.append(deviceInfo());
        sb.append(fileSystemInfo());
        sb.append(memoryInfo());
        sb.append(commonSettings());
        sb.append(filterSettings());
        if (FeatureFlags.isBrowserEdition()) {
            sb.append(configSettings());
            sb.append(extraSettings());
        } else if (FeatureFlags.isBlockerEdition()) {
            sb.append(blockerSettings());
        }
        sb.append(browserSettings());
        sb.append(browsingHistory());
        if (FeatureFlags.isDeviceAdminEdition() || FeatureFlags.isTelMonitoringEdition()) {
            sb.append(extraSettings());
        }
        // The log heading is appended before sourceSize is measured, so its bytes count against
        // the budget and not against the log.
        sb.append("[システムログ]").append("\n");
        StringBuilder logBuf = systemLog();
        StringBuilder header = new StringBuilder();
        header.append("ログが削除されました\n");
        // The overall limit is 2,000,000 bytes, less cutSizeBytes, which leaves room the caller
        // needs for other content. Both sizes are counted with String.getBytes(), so in the
        // platform default charset, the same way trimLog counts.
        int maxBytes = 2000000 - cutSizeBytes;
        int bufferSize = logBuf.toString().getBytes().length;
        int sourceSize = sb.toString().getBytes().length;

        // 上限を超える場合はログの先頭側を削除する
        int space = maxBytes - sourceSize;
        // A log that fits exactly (bufferSize == space) is kept whole and gets no header.
        if (bufferSize > space) {
            sb.append(header.toString());
            // The header's own bytes come out of the log's budget, so the header plus the trimmed
            // log still fit in space. When the sections alone fill the budget, the trim budget is
            // zero or negative and trimLog returns an empty builder.
            logBuf = trimLog(logBuf, space - header.toString().getBytes().length);
        }
        sb.append(logBuf);
        return sb.toString();
    }

    /**
     * システムログ
     *
     * @return ログ文字列
     */
    private static StringBuilder systemLog() {
        // Runs logcat as a child process and copies its output line by line, ending each line with
        // "\n". If the process cannot be started, only the final newline is returned.
        StringBuilder sb = new StringBuilder(128 * 1024);
        Process process = null;
        try {
            // On an IOException the error is logged and process stays null, which skips the
            // reading block below.
            process = Runtime.getRuntime().exec(logcatCommand);
        } catch (IOException ex) {
            Log.e("SupportUtil", "getSystemLog", ex);
        }

        if (process != null) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 4096);
                String line;
                // readLine returns null at end of stream. Because of "-d", this happens once
                // logcat has written its buffer and exited.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                Log.e("SupportUtil", "getSystemLog3", e);
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    Log.e("SupportUtil", "getSystemLog4", e);
                }
                process.destroy();
            }
        }
        sb.append("\n");
        return sb;
    }

    /**
     * 文字列の先頭側を行単位で削除し、末尾側を残す。
     *
     * @param sBuffer       バッファ
     * @param newSizeBytes  新しいバイトサイズ
     * @return 切りおわったバッファ
     */
    public static StringBuilder trimLog(StringBuilder sBuffer, int newSizeBytes) {
        // A budget of zero or less gives a new empty builder and leaves sBuffer untouched. In
        // every other case the passed builder itself is changed and returned.
        if (newSizeBytes <= 0) {
            return new StringBuilder();
        }
        // from is the char index after which the log's bytes, in the platform default charset as
        // the caller counts them, fit in the budget. Example: 100 one-byte chars with a budget of
        // 30 gives from = 70.
        int excess = sBuffer.toString().getBytes().length - newSizeBytes;
        // The scan walks whole code points from the start, subtracting each one's encoded size
        // from the excess until the excess is used up or the text ends. A surrogate pair is
        // measured as one character, so the cut never splits it.
        int from = 0;
        while (excess > 0 && from < sBuffer.length()) {
            int codePoint = sBuffer.codePointAt(from);
            excess -= new String(Character.toChars(codePoint)).getBytes().length;
            from += Character.charCount(codePoint);
        }
        // The cut moves forward to the next newline so only whole lines survive. With a newline at
        // 75, chars 0 to 74 go and the 25 kept chars begin with that newline.
        int nextPos = sBuffer.indexOf("\n", from);
        // Everything before the newline found at or after from is removed. The kept text therefore
        // begins with that newline and holds only whole lines.
        return sBuffer.delete(0, nextPos);
    }
}
