/*
 * Keeps an app-wide clock that does not rely on the device clock being correct. The singleton is
 * created when the class loads and starts a thread that, every ten seconds, advances currentTime
 * by the monotonic elapsed time and periodically resyncs it from server time. Other classes read
 * the clock through getCurrentTime. On each tick, if AUTH_STATUS is 2, the app is active and
 * manage mode is not in admin, the loop also checks the usage-time window and adds ten seconds to
 * today's usage counter.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.Calendar;

import app.core.AppContext;
import app.core.ConfigStore;
import debug.DebugConfig;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class StrictTimeManager {
    /**
     * The only place the background thread is started. It happens once, when the class is first
     * loaded.
     */
    private static StrictTimeManager instance = new StrictTimeManager();
    private static volatile long currentTime;
    private static volatile long lastSyncTime;
    private static volatile long lastElapsed;
    /**
     * Greater than zero while a server sync is still pending after a failure. Starting at 3 gives
     * up to three one-minute retries, and a successful sync sets it to 0.
     */
    private static int failCount;
    
    private StrictTimeManager() {
        currentTime = System.currentTimeMillis();
        lastSyncTime = 0;
        failCount = 3;
        lastElapsed = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Resyncs after an hour, or after a minute while retries remain. Because
                    // lastSyncTime starts at 0, the first pass always syncs.
                    if ((currentTime - lastSyncTime > (60 * 60 * 1000))
                            || (failCount > 0 && currentTime - lastSyncTime > 60 * 1000)) {
                        lastSyncTime = fetchStrictTime();
                        // The clock becomes the sync result plus 5000 ms.
                        currentTime = lastSyncTime + 5000;
                    } 
                    if (DebugConfig.enabled) {
                        Calendar cal = AppUtil.toCalendar(currentTime);
                        Log.d("TIME_COUNT", "cur_time:" + cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" +cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND));
                    }
                    
                    if (ConfigStore.userSettings.getInt("AUTH_STATUS") == 2 
                            && AppContext.active
                            && (!FeatureFlags.isManageMode() || AppContext.adminMode == 0)) {
                        checkSession();
                        updateUseTime();
                    }
                    // After sleeping, the actual elapsed real time is added rather than a fixed
                    // 10000 ms, so a longer sleep does not make the clock drift.
                    AppUtil.sleep(1000 * 10);
                    currentTime +=elapsedSinceLast();
                }
            }
        }).start();
    }
    
    /**
     * Does nothing while a cancel timer is running. noticeShown is cleared before the block page
     * opens, so the page opens only once, and not again until something sets noticeShown back to
     * true.
     */
    private static void checkSession() {
        if (UrlPolicy.isCancelTimerRunning())
            return;
        if (!UrlPolicy.isWithinUsageTime(true) && AppContext.noticeShown && AppContext.context != null) {
            AppContext.noticeShown = false;
            Notifications.openAutoBlockPage(18);

        }
    }
    
    public static long getCurrentTime() {
        return currentTime;
    }
    
    /**
     * Updates lastElapsed on every call, so each interval is counted exactly once.
     */
    private static long elapsedSinceLast() {
        long now = SystemClock.elapsedRealtime();
        long result = now - lastElapsed;
        lastElapsed = now;
        return result;
    }
    
    /**
     * The server is asked when a previous sync has not succeeded, automatic time is off, or the
     * device clock differs from the tracked clock by three minutes or more. Otherwise the device
     * time is trusted. For example, with failCount 0, automatic time on and the device one minute
     * ahead, the device time is used. A server reply of 0 counts as failure and also falls back to
     * device time.
     */
    private static long fetchStrictTime() {
        long deviceTime = System.currentTimeMillis();
        if ((failCount != 0) || !isAutoTimeEnabled() || (Math.abs(deviceTime - currentTime) >= 3 * 60 * 1000)) {
            // When drift or a manual clock triggers a fetch after a success, the retry budget is
            // restored to three.
            if (failCount == 0)
                failCount = 3;
            ServerTime st = new ServerTime();
            long strictTime = st.fetchServerTime();
            if (strictTime != 0) {
                failCount = 0;
                if (FeatureFlags.isManageMode() ||  FeatureFlags.isCacheMode())
                    SendLogManager.startLocationLog(strictTime);
                if (DebugConfig.enabled)
                    Log.d("TIME_COUNT", "getStrictTime use server time");
                return strictTime;
            } else {
                if (DebugConfig.enabled)
                    Log.d("TIME_COUNT", "getStrictTime server time error");
                failCount--;
            }
        } else {
            if (DebugConfig.enabled)
                Log.d("TIME_COUNT", "getStrictTime use local time");
        }
        return deviceTime;
    }
    
    /**
     * Forces a resync on the next tick, because a lastSyncTime of 0 meets the one-hour condition.
     */
    public static void resetLastSync() {
        lastSyncTime = 0;
    }
    
    /**
     * If the setting cannot be read, this returns false, which makes the next fetch go to the
     * server.
     */
    private static boolean isAutoTimeEnabled(){
        try {
            if (Settings.Global.getInt(AppContext.context.getContentResolver(), Settings.Global.AUTO_TIME) > 0) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            Log.d("TIME_COUNT", "isAutoTime", e);
        }
        return false;
    }
    
    /**
     * On the same calendar day as the last update, the stored usage grows by 10 seconds. On a new
     * day it restarts at 0, not 10, and non-standard modes reset the usage-log send time. The
     * last-update timestamp is written on every call.
     */
    private static void updateUseTime() {
        long past = ConfigStore.userSettings.getLong("USE_TIME_LAST_UPDATE");
        int useTime = 0;
        long currentTime = getCurrentTime();
        Calendar past_dt = AppUtil.toCalendar(past);
        Calendar cal = AppUtil.toCalendar(currentTime);
        if (cal.get(Calendar.YEAR) == past_dt.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) == past_dt.get(Calendar.DAY_OF_YEAR)) {
            // 10 = 10 seconds
            useTime = ConfigStore.userSettings.getInt("USE_TIME") + 10;
        } else {
            // 利用時間ログの送信時刻をリセット
            if (!FeatureFlags.isStandardMode()) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit();
                editor.putLong("use_time_send_time", 0);
                editor.apply();
            }
        }
        if (DebugConfig.enabled)
            Log.d("TIME_COUNT", "usetime:" + useTime);
        ConfigStore.userSettings.putLong("USE_TIME_LAST_UPDATE", currentTime);
        ConfigStore.userSettings.putInt("USE_TIME", useTime);
    }
}
