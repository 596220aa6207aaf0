package jp.co.obranix.consumer.ifilter.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

import androidx.preference.PreferenceManager;

import app.core.AppConstants;
import app.core.AppContext;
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

    public static CharSequence getText(int resId) {
        return AppContext.context.getText(resId);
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

    // Network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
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
        if (offset < 0 || length < 0 || data.length < offset + length) return "";
        return bytesToString(data, offset, length);
    }

    public static int readInt(byte[] data, int offset, int length) {
        return bytesToInt(data, offset, length);
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        return copyBytes(data, offset, length);
    }
}
