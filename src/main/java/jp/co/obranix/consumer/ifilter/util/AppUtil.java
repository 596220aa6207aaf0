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
        if (text == null) return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The URL with a scheme, lower-case scheme and host, and no fragment; null when it is no URL. */
    public static String normalizeUrl(String url) {
        if (url == null) return null;
        String text = url.trim();
        if (text.isEmpty()) return null;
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
        for (int i = 0; i < length; i++) value = (value << 8) | (data[offset + i] & 0xff);
        return value;
    }

    public static byte[] copyBytes(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    // Time

    public static Calendar toCalendar(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }

    /** Sleeps; an interrupt only ends the sleep early. */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /** "yyyy/MM/dd HH:mm:ss" local time. */
    public static String formatTime(long millis) {
        return new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date(millis));
    }

    public static Object formatMinutes(int minutes) {
        return String.format(java.util.Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    // Network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Protection of the app's screens, by the server's screenshot and clipboard settings

    private static boolean prepared;
    private static final java.util.Set<Activity> startedActivities = new java.util.HashSet<>();

    public static boolean isClipboardEnabled() {
        return ConfigStore.settings.getInt(CommonSettings.clipboardEnableKey, 1) == 1;
    }

    public static boolean isCopyProhibited() {
        return !isClipboardEnabled();
    }

    public static boolean isBookmarkEnabled() {
        return ConfigStore.settings.getInt(CommonSettings.bookmarkEnableKey, 1) == 1;
    }

    public static boolean needsPreparation() {
        return !prepared;
    }

    /** Reads the settings once before the first screen applies them. */
    public static void prepare(Activity activity) {
        ConfigStore.common.load();
        prepared = true;
    }

    /** Screenshots of the screen are refused while the server forbids them. */
    public static void applyResumeState(Activity activity) {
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
        if (cm != null && cm.hasPrimaryClip()) cm.setPrimaryClip(ClipData.newPlainText("", ""));
    }

    /** Nor does text copied elsewhere come in. */
    public static void applyResumeExtras(Activity activity) {
        applyPauseState(activity);
    }

    public static void registerActivity(Activity activity) {
        synchronized (startedActivities) {
            startedActivities.add(activity);
        }
    }

    public static void unregisterActivity(Activity activity) {
        synchronized (startedActivities) {
            startedActivities.remove(activity);
        }
    }

    /** Dragging text out is copying. */
    public static boolean needsDragCancel() {
        return isCopyProhibited();
    }

    public static boolean isDragAndDropRestricted() {
        return needsDragCancel();
    }

    public static boolean needsActivityRefresh() {
        return needsPreparation();
    }

    public static void refreshActivity(Activity activity) {
        prepare(activity);
    }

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

    /** Filter mode the server set: 0 standard, 1 manage, 2 cache. */
    public static int getFilterMode() {
        return ConfigStore.settings.getInt(AppConstants.KEY_FILTER_MODE);
    }

    public static boolean isMonitoringEnabled() {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
        return sp.getBoolean("monitoring_web", false) || sp.getBoolean("monitoring_tel", false)
                || sp.getBoolean("monitoring_location", false);
    }

    /**
     * Whole days left of the licence period at the given time, counting a started day; 0 once it
     * has ended, -1 when the server set no expiry date.
     */
    public static int getRemainingDays(long now) {
        long expire = ConfigStore.options.getLong(AppConstants.EXPIRE_DATE);
        if (expire <= 0) return -1;
        if (expire <= now) return 0;
        return (int) ((expire - now + 86399999L) / 86400000L);
    }

    /** Authenticated, and the licence period, if any, has not ended. */
    public static boolean hasLicense() {
        return ConfigStore.settings.getInt("AUTH_STATUS") == 2 && getRemainingDays(System.currentTimeMillis()) != 0;
    }

    // browser

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("url", text));
    }

    /**
     * The title bar's D-contents button: 0 hidden (the server did not turn the service on), 1
     * shown, 2 shown selected while a login token is held ("d_contents_token_time").
     */
    public static int getDContentsState() {
        if (ConfigStore.settings.getInt(CommonSettings.useDContentsKey) != 1) return 0;
        return PreferenceManager.getDefaultSharedPreferences(AppContext.context).contains("d_contents_token_time") ? 2 : 1;
    }

    public static boolean isVpnConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN);
    }
}
