/*
 * Receives an "ACTIVATE" broadcast and tries to register the device with the server at
 * NetConfig.activateUrl, keeping retry state in default SharedPreferences. onReceive stops for
 * listed models, an existing license or a used-up retry count, reschedules job 0 through
 * NWJobService when the phone-state permission or a usable network is missing, and otherwise runs
 * signUp on a new thread. signUp posts device identifiers and reads the reply from the result,
 * common_settings and regMgr cookies. Success cancels the job and stores state 1 or 2; failure
 * counts a trial at most once per retryInterval and sets the next timer.
 */
package jp.co.obranix.consumer.ifilter.http_client;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.core.AppContext;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import core.NetConfig;

import jp.co.obranix.consumer.ifilter.service.NWJobService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Permissions;

import http.HttpRequest;

import flags.FeatureFlags;

public class AutoActivate extends BroadcastReceiver {
    /**
     * Build.MODEL values for which isSupportedDevice returns false; the list is unmodifiable.
     */
    private static final List<String> unsupportedModels = Collections.unmodifiableList(Arrays.asList(
            "603SH",
            "601SO",
            "509SH",
            "602KC",
            "601HT",
            "701SO"
    ));

    /**
     * Operator codes, as returned by getNetworkOperator, that checkNetworkType accepts on mobile
     * data; any other operator fails the check.
     */
    private final String primaryOperatorCode = "44020";
    private final String secondaryOperatorCode = "44000";

    /**
     * Minimum gap between two counted trials, and the delay of the next timer after a counted
     * failure.
     */
    private static final long retryInterval = 86400000;      // 1 day
    /**
     * onReceive stops once activate_count2 reaches this value; the third counted failure stores 3
     * and schedules no further timer.
     */
    private static final int maxRetries = 3;

    static void cancelActivation() {
        cancelJob();
    }

    /**
     * Cancels job 0. setActivateTimer calls it first, so a new timer replaces the pending one.
     */
    private static void cancelJob() {
        NWJobService.cancel(AppContext.context, 0);
    }

    /**
     * Returns -1 when nothing is saved; onReceive writes 1 after activation with regMgr off and 2
     * with it on.
     */
    public static int getActivateState() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("auto_activate_state", -1);
    }

    /**
     * True for Wi-Fi, or for mobile data on one of the two operator codes, which falls through to
     * the final return; false with no active network, no TelephonyManager, another operator or any
     * other type.
     */
    private boolean checkNetworkType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            Log.d("AutoActivate", "networkinfo error");
            return false;
        }

        int networkType = networkInfo.getType();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {   // mobile data counts only on the listed operators
            TelephonyManager telephonyManager = (TelephonyManager)AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager == null) {
                Log.d("AutoActivate", "telephony error");
                return false;
            }

            String operatorCode = telephonyManager.getNetworkOperator();

            if (!primaryOperatorCode.equals(operatorCode) && !secondaryOperatorCode.equals(operatorCode)) {
                if (FeatureFlags.isDebug()) {
                    Log.d("AutoActivate", "other mobile network:" + operatorCode);
                }
                return false;
            }
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            Log.d("AutoActivate", "unknown connection:" + networkInfo.getTypeName());
            return false;
        }

        return true;
    }

    public static boolean isSupportedDevice() {
        if (DeviceInfo.isExcluded()) {
            return false;
        }

        return !unsupportedModels.contains(android.os.Build.MODEL);
    }

    /**
     * Defaults stand for no matching cookie; commonSettings is filled only when resultCode is 0.
     */
    private static class SignUpResult {
        int resultCode = -1;
        String commonSettings = null;
        boolean regMgrEnabled = false;
    }

    /**
     * Performs the request on the calling thread; onReceive calls it from a new thread,
     * activateIfSigned directly.
     */
    private static SignUpResult signUp() {
        URI uri = null;
        try {
            uri = new URI(NetConfig.activateUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the device name is URI-encoded; ICCID, phone number and HDID are inserted as
        // returned.
        String postData = String.format("RELEASE_TYPE=3&ACTREQ=1&APK_TYPE=sbm-anshin&ICCID=%s&TEL=%s&HDID=%s&PCNAME=%s&MAIL_FLG=0&VERSION=%s",
                DeviceInfo.getIccid(AppContext.context),
                DeviceInfo.getPhoneNumber(AppContext.context),
                ConfigStore.instance.get("HDID"),
                android.net.Uri.encode(DeviceInfo.getDeviceName(AppContext.context)),
                "2.02.03.0001");

        String arid = ConfigStore.instance.get("ARID");
        if (!arid.isEmpty()) {
            postData += "&ARID=" + arid;
        }

        // Installs a fresh CookieManager as the process-wide default handler, so cookies from this
        // response are gathered in a store this method can read.
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);

        HttpRequest request = new HttpRequest(NetConfig.activateUrl);
        request.setUserAgent("AutoActivate" + NetConfig.userAgentSuffix);
        request.setBody(postData.getBytes());

        byte[] httpResult = request.execute();
        // The server's answer is read from cookies stored for this URI; the body is only checked
        // for null.
        List<HttpCookie> cookies = cookieManager.getCookieStore().get(uri);
        if (httpResult == null || cookies == null) {
            Log.d("AutoActivate", "sign up error");
            return null;
        }

        SignUpResult signUpResult = new SignUpResult();
        String commonSettings = "";
        // Unknown cookie names are ignored, and an unparsable number keeps its default without
        // aborting, while a decode failure returns null. Example: result=0 and regMgr=1 give
        // resultCode 0 and regMgrEnabled true.
        for (HttpCookie cookie : cookies) {
            if (cookie.getName().equals("result")) {
                try {
                    signUpResult.resultCode = Integer.parseInt(cookie.getValue());
                } catch (NumberFormatException e) {
                    Log.e("AutoActivate", "result error:" + cookie.getValue());
                }
            } else if (cookie.getName().equals("common_settings")) {
                try {
                    commonSettings = URLDecoder.decode(cookie.getValue(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("AutoActivate", "decode error");
                    return null;
                }
            } else if (cookie.getName().equals("regMgr")) {
                try {
                    signUpResult.regMgrEnabled = Integer.parseInt(cookie.getValue()) == 1;
                } catch (NumberFormatException e) {
                    Log.e("AutoActivate", "result error:" + cookie.getValue());
                }
            }
        }
        if (FeatureFlags.isDebug()) {
            Log.d("AutoActivate", "sign up result:" + signUpResult.resultCode);
            Log.d("AutoActivate", "sign up reg mgr:" + signUpResult.regMgrEnabled);
        }
        if (signUpResult.resultCode == 0) {
            signUpResult.commonSettings = commonSettings;
        }

        return signUpResult;
    }

    public static void saveActivateState(int state) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit();
        editor.putInt("auto_activate_state", state);
        editor.apply();
    }

    /**
     * Takes an absolute wall-clock time in milliseconds, schedules job 0 after the gap from now
     * and stores the time under activate_next_time2. Example: now + 3600000 gives a delay of about
     * 3600000; -1 becomes 0, so the stored time is 0 and the delay is 0 minus now.
     */
    public static void setActivateTimer(long milliseconds) {
        // Cancelling first keeps at most one pending job 0.
        cancelJob();
        if (milliseconds == -1) {
            milliseconds = 0;
        }
        NWJobService.schedule(AppContext.context, 0, milliseconds - System.currentTimeMillis());

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit();
        editor.putLong("activate_next_time2", milliseconds);
        editor.apply();

        if (FeatureFlags.isDebug()) {
            Log.d("AutoActivate", String.format("set timer: %s", new Date(milliseconds)));
        }
    }

    /**
     * Stores the trial count and when it was counted; the worker thread in onReceive reads both to
     * space counted failures.
     */
    public static void saveTryState(int trial, long milliseconds) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.context).edit();
        editor.putInt("activate_count2", trial);
        editor.putLong("activate_last_try_time2", milliseconds);
        editor.apply();

        if (FeatureFlags.isDebug()) {
            Log.d("AutoActivate", String.format("set try: %d %s", trial, new Date(milliseconds)));
        }
    }

    /**
     * Runs signUp on the caller's thread and on success only sets regMgr to 1 when the cookie
     * asked for it; it parses no settings, saves no state and leaves the timer alone.
     */
    public static void activateIfSigned() {
        SignUpResult result = signUp();
        if (result == null) {
            return;
        }

        // resultCode is tested first, so commonSettings, which is null for other codes, is never
        // dereferenced.
        if (result.resultCode == 0 && !result.commonSettings.isEmpty()) {
            if (result.regMgrEnabled) {
                AppUtil.setRegMgr(1);
            }
        }
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (!"ACTIVATE".equals(intent.getAction())) {
            return;
        }

        if (!isSupportedDevice()) {
            // デバイスによってはエラにする
            if (FeatureFlags.isDebug()) {
                Log.d("AutoActivate", "unsupported device");
            }
            return;
        }

        // With a license no further attempts are needed, so the pending job is cancelled.
        if (AppUtil.hasLicense()) {
            if (FeatureFlags.isDebug()) {
                Log.d("AutoActivate", "available license");
            }
            cancelJob();
            return;
        }

        // Captured as final for the worker thread, so the thread counts from the value read when
        // the broadcast arrived.
        final int trial = PreferenceManager.getDefaultSharedPreferences(AppContext.context).getInt("activate_count2", 0);
        if (trial >= maxRetries) {
            if (FeatureFlags.isDebug()) {
                Log.d("AutoActivate", String.format("over retry: %d >= %d", trial, maxRetries));
            }
            cancelJob();
            return;
        }

        if (!Permissions.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            if (FeatureFlags.isDebug()) {
                Log.d("AutoActivate", "permission error");
            }
            setActivateTimer(System.currentTimeMillis() + 3600000); // 1時間後にリトライ
            return;
        }

        if (!AppUtil.isAutoActivateAvailable(AppContext.context)) {
            // The stored next time becomes 0.
            setActivateTimer(-1);
            return;
        }

        if (!checkNetworkType()) {
            setActivateTimer(System.currentTimeMillis() + 3600000); // 1時間後にリトライ
            return;
        }

        // onReceive returns at once; the outcome is recorded only through preferences and the
        // timer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SignUpResult result = signUp();
                // Activation needs a reply, code 0, non-empty settings and parseCommonSettings
                // returning true; anything else falls through to the retry logic below.
                if (result != null && result.resultCode == 0 && result.commonSettings.length() > 0) {
                    if (jp.co.obranix.consumer.ifilter.ars3client.ArsClientInitTask.parseCommonSettings(result.commonSettings)) {
                        cancelActivation();
                        if (result.regMgrEnabled) {
                            AppUtil.setRegMgr(1);
                            saveActivateState(2);
                        } else {
                            AppUtil.setRegMgr(0);
                            saveActivateState(1);
                        }
                        // Runs after the state is saved, in both the regMgr on and off cases.
                        jp.co.obranix.consumer.ifilter.ars3client.ArsClientInitTask.resetSettings();
                        Log.d("AutoActivate", "activate.");
                        return;
                    } else {
                        Log.e("AutoActivate", "common settings error");
                    }
                }

                // activate_countが増えるタイミングを制限する
                long currentTime = System.currentTimeMillis();
                long lastTryTime = PreferenceManager.getDefaultSharedPreferences(AppContext.context).getLong("activate_last_try_time2", 0);
                // Example: a counted try at T and a failure at T+2h give nextTryTime T+24h, so the
                // count stays and the timer is set to T+24h. A failure at T+25h stores trial+1
                // with the current time. With no earlier try lastTryTime is 0, so the first
                // failure always counts.
                long nextTryTime = lastTryTime + retryInterval;
                if (currentTime >= nextTryTime) {
                    saveTryState(trial + 1, currentTime);
                    // When the new count reaches maxRetries no timer is set, and any later
                    // broadcast stops at the retry check.
                    if (trial + 1 < maxRetries) {
                        setActivateTimer(currentTime + retryInterval);
                    }
                } else {
                    setActivateTimer(nextTryTime);
                }
            }
        }).start();
    }
}
