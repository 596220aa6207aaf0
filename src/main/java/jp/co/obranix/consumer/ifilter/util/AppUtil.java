/*
 * Static helpers shared across the app: wrappers over the application context's resources, byte
 * and time conversions, network and location probes, and readers of the settings in ConfigStore.
 * Most state checks come down to isActivated, which needs a non-empty ARID and AUTH_STATUS 2;
 * blocking, monitoring, usage counting and starting the resident service all depend on it. The
 * screen-protection helpers are called from activity lifecycle callbacks: resuming sets or clears
 * FLAG_SECURE from the screenshot setting, while pausing, stopping and the extra check empty the
 * clipboard while copying is forbidden. The only mutable state is the prepared flag.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.WindowManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import androidx.preference.PreferenceManager;

import app.core.AppConstants;
import app.core.AppContext;
import app.core.CommonSettings;
import app.core.ConfigStore;

/**
 * Static helpers for strings and resources, bytes, time and the app's state.
 */
public final class AppUtil {
    private AppUtil() {}

    // Strings and resources

    public static String getString(int resId) {
        // Goes through the static AppContext.context, so every resource helper here needs that
        // context to be set first.
        return AppContext.context.getString(resId);
    }

    public static String getResourceString(int resId) {
        return getString(resId);
    }

    public static String getResString(int resId) {
        return getString(resId);
    }

    public static String getStringRes(int resId) {
        return getString(resId);
    }

    public static String loadString(int resId) {
        return getString(resId);
    }

    public static CharSequence getText(int resId) {
        return AppContext.context.getText(resId);
    }

    public static String formatString(int resId, Object... args) {
        return AppContext.context.getString(resId, args);
    }

    public static String getFormattedText(int resId, int arg) {
        return formatString(resId, arg);
    }

    public static String getFormattedTextArg(int resId, int arg) {
        return formatString(resId, arg);
    }

    /** The status code as decimal text, as the block page and Rating read it back. */
    public static Object getStatusLabel(int code) {
        return Integer.toString(code);
    }

    /** Joins the parts; a null part is written as "null". */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) sb.append(part);
        return sb.toString();
    }

    /** Decimal text to int; 0 when it is not a number. */
    public static int parseInt(String text) {
        // Example: " 42 " gives 42 after the trim. "4x", "" and an overflowing "3000000000" all
        // give 0, because Integer.parseInt throws NumberFormatException for each of them.
        if (text == null) return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The URL with a scheme, lower-case scheme and host, and no fragment; null for null. */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        String text = url.trim();
        // A blank input comes back as the empty string instead of gaining a scheme.
        if (text.isEmpty()) return text;
        if (!text.contains("://") && !text.startsWith("javascript:") && !text.startsWith("about:")) text = "http://" + text;
        android.net.Uri uri = android.net.Uri.parse(text);
        if (uri.getScheme() == null || uri.getHost() == null) return text;
        android.net.Uri.Builder b = uri.buildUpon().scheme(uri.getScheme().toLowerCase(java.util.Locale.US))
                .encodedAuthority(uri.getEncodedAuthority().toLowerCase(java.util.Locale.US)).fragment(null);
        if (uri.getEncodedPath() == null || uri.getEncodedPath().isEmpty()) b.encodedPath("/");
        return b.build().toString();
    }

    /** Replaces the first (or every) occurrence of from with to. */
    public static String replaceParam(String text, String from, String to, boolean all) {
        if (all) return text.replace(from, to);
        // Example: text "a=1&a=1", from "1", to "2" gives "a=2&a=1" here and "a=2&a=2" with all.
        // When from is absent the text is returned as is; an empty from matches at 0, so to is put
        // in front.
        int i = text.indexOf(from);
        return i < 0 ? text : text.substring(0, i) + to + text.substring(i + from.length());
    }

    // Bytes

    public static String bytesToString(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    /** Big-endian int of length bytes. */
    public static int bytesToInt(byte[] data, int offset, int length) {
        int value = 0;
        // Each byte is masked to 0..255 before it is or-ed in, so a negative byte cannot
        // sign-extend over earlier ones. Example: {0x01, 0xFF} with length 2 gives 0x01FF = 511.
        // With a length above 4 only the last four bytes survive the shifts.
        for (int i = 0; i < length; i++) value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    public static byte[] copyBytes(byte[] data, int offset, int length) {
        // The end index is offset + length; Arrays.copyOfRange pads with zeros past the array's
        // end and throws when offset lies beyond it.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    // Time

    public static Calendar toCalendar(long millis) {
        // Calendar.getInstance uses the default time zone, so fields read from the result are
        // local time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    /** Sleeps; an interrupt only ends the sleep early. */
    public static void sleep(long millis) {
        try {
            // Catching the exception leaves the thread's interrupt status cleared, so a caller
            // cannot see afterwards that an interrupt happened.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /** "yyyy/MM/dd HH:mm:ss" local time. */
    public static String formatTime(long millis) {
        // A new formatter on each call, because SimpleDateFormat instances are not thread-safe; it
        // formats in the default time zone.
        return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(millis));
    }

    public static Object formatMinutes(int minutes) {
        // Example: 125 minutes gives "2:05", with the minutes padded to two digits and the hours
        // not padded.
        return String.format(java.util.Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    // Network

    public static boolean isNetworkUsable() {
        return isNetworkAvailable(AppContext.context);
    }

    /** The mobile network may be used while not roaming. */
    public static boolean isMobileAllowed(Context context) {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony manager the mobile network counts as allowed.
        return tm == null || !tm.isNetworkRoaming();
    }

    public static boolean isVpnConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity manager the capabilities are null and the result is false.
        android.net.NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN);
    }

    /** The first IPv4 address that is not loopback; "" when there is none. */
    public static String getIpAddress() {
        try {
            // Interfaces and addresses are walked in the order the platform returns them, so
            // "first" follows that order; a SocketException ends the search with "".
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                for (java.net.InetAddress address : java.util.Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address) return address.getHostAddress();
                }
            }
        } catch (java.net.SocketException ignored) {
        }
        return "";
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // False when there is no connectivity manager or no active network.
        return info != null && info.isConnected();
    }

    // Protection of the app's screens, by the server's screenshot and clipboard settings

    private static boolean prepared;

    public static boolean isClipboardEnabled() {
        // Only exactly 1 allows copying. An absent value takes the default 1, so copying is
        // allowed until the server stores something else.
        return ConfigStore.settings.getInt(CommonSettings.clipboardEnableKey, 1) == 1;
    }

    public static boolean isCopyProhibited() {
        return !isClipboardEnabled();
    }

    public static boolean isBookmarkEnabled() {
        return ConfigStore.settings.getInt(CommonSettings.bookmarkEnableKey, 1) == 1;
    }

    public static boolean needsPreparation() {
        // prepared starts false in every process, so the first screen after a process start loads
        // the common settings again.
        return !prepared;
    }

    /** Reads the settings once before the first screen applies them. */
    public static void prepare(Activity activity) {
        // The store is loaded before the flag is set, so needsPreparation stays true if the load
        // throws.
        ConfigStore.common.load();
        prepared = true;
    }

    /** Screenshots of the screen are refused while the server forbids them. */
    public static void applyResumeState(Activity activity) {
        // Only an explicit 0 forbids screenshots. Any other value clears FLAG_SECURE, so a window
        // follows a changed setting on its next resume.
        if (ConfigStore.settings.getInt(CommonSettings.screenshotEnableKey, 1) == 0) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /** Text copied on a screen does not leave the app while the clipboard is forbidden. */
    public static void applyPauseState(Activity activity) {
        if (isClipboardEnabled()) return;
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Overwrites the clip with an empty plain-text clip, and only when a clip exists, so
        // nothing is written when the clipboard is already empty.
        if (cm != null && cm.hasPrimaryClip()) cm.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /** Nor does text copied elsewhere come in. */
    public static void applyResumeExtras(Activity activity) {
        applyPauseState(activity);
    }

    /** A starting screen is protected before it first shows. */
    public static void registerActivity(Activity activity) {
        applyResumeState(activity);
    }

    /** A stopped screen leaves nothing copied behind. */
    public static void unregisterActivity(Activity activity) {
        applyPauseState(activity);
    }

    /** Dragging text out is copying. */
    public static boolean needsDragCancel() {
        return isCopyProhibited();
    }

    public static boolean isDragAndDropRestricted() {
        return needsDragCancel();
    }

    /**
     * True until prepare has run in this process.
     */
    public static boolean needsActivityRefresh() {
        return needsPreparation();
    }

    public static void refreshActivity(Activity activity) {
        prepare(activity);
    }

    /**
     * The lifecycle names here map onto two actions: started and resumed apply the screenshot
     * setting, while paused, stopped and checkActivityState empty the clipboard when copying is
     * forbidden.
     */
    public static void onActivityPaused(Activity activity) {
        applyPauseState(activity);
    }

    public static void onActivityResumed(Activity activity) {
        applyResumeState(activity);
    }

    public static void checkActivityState(Activity activity) {
        applyResumeExtras(activity);
    }

    public static void onActivityStarted(Activity activity) {
        registerActivity(activity);
    }

    public static void onActivityStopped(Activity activity) {
        unregisterActivity(activity);
    }

    // State

    /** Signed up: the device has its ARID. */
    public static boolean isRegistered() {
        // Only a non-empty ARID is checked; unlike isActivated, AUTH_STATUS is not looked at.
        return ConfigStore.settings.getString("ARID").length() > 0;
    }

    public static boolean isMonitoringAvailable() {
        return flags.FeatureFlags.hasMonitoring() && isActivated();
    }

    /** The watcher relies on exact alarms while the edition monitors and blocking runs. */
    public static boolean isExactAlarmMonitoring() {
        // isBlockingEnabled is isActivated, so this is the same condition as
        // isMonitoringAvailable.
        return flags.FeatureFlags.hasMonitoring() && isBlockingEnabled();
    }

    public static boolean isLocationMonitoringSupported() {
        return flags.FeatureFlags.hasMonitoring()
                && AppContext.context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION);
    }

    public static boolean isReadyToSync(Context context) {
        return isActivated() && isNetworkAvailable(context);
    }

    /** The partner variant's server receives the app list. */
    public static boolean isBetaServer() {
        return flags.FeatureFlags.isPartnerVariant();
    }

    /** A provisioned carrier device starts its automatic activation. */
    public static void onDeviceProvisioned() {
        jp.co.obranix.consumer.ifilter.service.NWJobService.schedule(AppContext.context, 0, 0);
    }

    public static boolean isAutoActivateAvailable(Context context) {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True only for a carrier edition with a SIM in the ready state; with no telephony manager
        // the result is false.
        return flags.FeatureFlags.isCarrierEdition() && tm != null && tm.getSimState() == android.telephony.TelephonyManager.SIM_STATE_READY;
    }

    /** Whether the parents' registration manager is on (1) or off (0), as activation reported. */
    public static void setRegMgr(int value) {
        // Kept in the default shared preferences rather than ConfigStore, so the ConfigStore
        // readers in this class do not see it.
        PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit().putInt("reg_mgr", value).apply();
    }

    /** The server turned the service off (option "0"). */
    public static boolean isServiceDisabled() {
        // Only the exact string "0" disables; any other value, including an empty one, counts as
        // enabled.
        return ConfigStore.common.getString(CommonSettings.SERVICE_ENABLED).equals("0");
    }

    /** Runs or stops the resident service as the server's service switch says. */
    public static void setServiceEnabled(Context context, boolean enabled) {
        // Enabling does nothing until the device is activated. Disabling stops the service
        // whatever the activation state.
        if (enabled && isActivated()) {
            jp.co.obranix.consumer.ifilter.service.ResidentService.updateService(context, 0);
        } else if (!enabled) {
            context.stopService(new android.content.Intent(context, jp.co.obranix.consumer.ifilter.service.ResidentService.class));
        }
    }

    public static boolean isFormDataBlocked() {
        // Only an explicit 0 blocks form data; an absent value takes the default 1 and allows it.
        return ConfigStore.options.getInt(AppConstants.SAVE_FORM_DATA, 1) == 0;
    }

    public static int getContentsMode() {
        return ConfigStore.common.getInt(CommonSettings.CONTENTS_SETTING);
    }

    /** 0 hides the D-Contents button, 1 shows it, 2 shows it selected. */
    public static int getDContentsState() {
        return ConfigStore.settings.getInt(CommonSettings.useDContentsKey);
    }

    /**
     * 1 while location is off, so location monitoring needs the user in the system's location
     * settings; 0 once it is on.
     */
    public static int getPermissionState() {
        boolean[] states = getLocationStates();
        // Only the first two entries, gps and network, are used: either one on gives 0, while
        // fused or passive alone still gives 1.
        return states[0] || states[1] ? 0 : 1;
    }

    /** Usage time counts once the device is activated. */
    public static boolean isUseTimeCountable() {
        return isActivated();
    }

    /** Distributed bookmarks replace the sample ones. */
    public static boolean shouldRemoveSampleBookmarks() {
        // A bookmark count above 0 means the server has delivered bookmarks.
        return ConfigStore.bookmarks.getInt(app.core.BookmarkSettings.bookmarkCountKey, 0) > 0;
    }

    /** A page addressed by a bare IP address. */
    public static boolean isSpecialUrl(String url) {
        String host = url == null ? null : android.net.Uri.parse(url).getHost();
        return host != null && (host.matches("[0-9.]+") || host.startsWith("["));
    }

    public static boolean isCableBuild() {
        return flags.FeatureFlags.isCableEdition();
    }

    /** Tablets show the block screens' header centred. */
    public static boolean isCenteredHeader() {
        return app.core.DeviceInfo.isTablet();
    }

    public static boolean isSupportedDevice() {
        return AppContext.context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_DEVICE_ADMIN);
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        cm.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** gps, network, fused and passive providers switched on. */
    public static boolean[] getLocationProviderStates() {
        android.location.LocationManager lm = (android.location.LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {"gps", "network", "fused", "passive"};
        boolean[] states = new boolean[providers.length];
        for (int i = 0; i < providers.length; i++) {
            try {
                // An IllegalArgumentException for a provider counts as off, so the array always
                // holds four entries in the order gps, network, fused, passive.
                states[i] = lm.isProviderEnabled(providers[i]);
            } catch (IllegalArgumentException e) {
                states[i] = false;
            }
        }
        return states;
    }

    public static boolean[] getLocationStates() {
        return getLocationProviderStates();
    }

    /** Filter mode the server set: 0 standard, 1 manage, 2 cache. */
    public static int getFilterMode() {
        return ConfigStore.settings.getInt(AppConstants.KEY_FILTER_MODE);
    }

    /** Provisioned and authenticated by the rating server. */
    public static boolean isActivated() {
        // Needs both a non-empty ARID and AUTH_STATUS 2; registration alone is what isRegistered
        // checks.
        return ConfigStore.settings.getString("ARID").length() > 0 && ConfigStore.settings.getInt("AUTH_STATUS") == 2;
    }

    /** Apps and calls are blocked once the device is activated. */
    public static boolean isBlockingEnabled() {
        return isActivated();
    }

    /** A temporary unblock is running. */
    public static boolean isBlockingPaused() {
        // Any non-zero unblockState counts as a running unblock.
        return AppContext.unblockState != 0;
    }

    /** The app watcher runs while blocking is enabled. */
    public static boolean isMonitoringEnabled() {
        return isBlockingEnabled();
    }

    /**
     * Whole days left of the licence period at the given time, counting a started day; 0 once it
     * has ended, -1 when the server set no end date. The period runs through its end date, the
     * yyyyMMdd AUTH_EXPIRE_TIME of the auth exchange.
     */
    public static int getRemainingDays(long now) {
        String end = ConfigStore.settings.getString("AUTH_EXPIRE_TIME");
        // Fewer than eight characters, including an empty value, means no end date and -1, which
        // hasLicense treats as licensed.
        if (end.length() < 8) return -1;
        Calendar cal = Calendar.getInstance();
        // clear() drops the time fields, so the result is local midnight rather than the current
        // time of day.
        cal.clear();
        // The month is reduced by one because Calendar months start at 0. The day is raised by one
        // so the whole end date is still inside the period, and the lenient Calendar rolls a day
        // 32 into the next month. Non-numeric parts become 0 through parseInt.
        cal.set(parseInt(end.substring(0, 4)), parseInt(end.substring(4, 6)) - 1, parseInt(end.substring(6, 8)) + 1);
        long expire = cal.getTimeInMillis();
        if (expire <= now) return 0;
        // Rounds up to whole days. Example: 36 hours before that midnight, (129600000 + 86399999)
        // / 86400000 = 2; exactly 24 hours gives 1.
        return (int) ((expire - now + 86399999L) / 86400000L);
    }

    /** Authenticated, and the licence period, if any, has not ended. */
    public static boolean hasLicense() {
        // Both -1 (no end date) and any positive count pass; only 0, an ended period, fails.
        return ConfigStore.settings.getInt("AUTH_STATUS") == 2 && getRemainingDays(System.currentTimeMillis()) != 0;
    }

    // Rating protocol

    /** Option lines of a rating reply: UTF-8 up to the first zero byte. */
    public static String decodeOptions(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) end++;
        return bytesToString(data, 0, end);
    }

    public static String decodeBytes(byte[] data) {
        return bytesToString(data, 0, data.length);
    }

    /** UTF-8 text of the range; "" when the data is shorter than the range. */
    public static String decodeRange(byte[] data, int offset, int length) {
        // Returns "" instead of throwing when the range does not fit the data.
        if (offset < 0 || length < 0 || data.length < offset + length) return "";
        return bytesToString(data, offset, length);
    }

    public static int readInt(byte[] data, int offset, int length) {
        // The same big-endian read as bytesToInt, with no range check, so a range past the data
        // throws ArrayIndexOutOfBoundsException.
        return bytesToInt(data, offset, length);
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        return copyBytes(data, offset, length);
    }
}
