/*
 * Checks an entered password off the UI thread and reports the outcome on the main thread through
 * onResult, which subclasses can override. run hashes the password with MD5. In manage or cache
 * mode it asks the server to verify the hash and caches it on success, falling back to the cached
 * hash only when the server call reports result code -1. In standard mode it compares the hash
 * with a locally stored one. The outcome goes into mResult, which starts as PASSWORD_NG, so any
 * path that does not prove a match reports failure.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.core.AppConstants;
import app.core.ConfigStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Md5Hash;
import jp.co.obranix.consumer.ifilter.util.Notifications;

public class PasswordCheckThread extends Thread {
    protected static final int PASSWORD_NG = 0;
    protected static final int PASSWORD_OK = 1;
    protected static final int PASSWORD_NEED_NETWORK = -1;
    
    static final String TAG = "PasswordThread";

    protected Context mContext;
    protected String mPassword;
    /**
     * Only run changes this, and the final value is delivered to onResult exactly once per run.
     */
    protected int mResult = PASSWORD_NG;

    public PasswordCheckThread(Context context, String password) {
        mContext = context;
        mPassword = password;
    }

    /**
     * Only NEED_NETWORK and NG show a toast here; PASSWORD_OK falls to default and shows nothing,
     * so an overriding subclass decides what success does. Manage mode uses showToastRes, while
     * other modes use showToastResNow.
     */
    protected void onResult(int result) {
        int resId;
        switch (result) {
            case PASSWORD_NEED_NETWORK:
                resId = R.string.password_needs_network;
                break;

            case PASSWORD_NG:
                if (FeatureFlags.isManageMode())
                    Notifications.showToastRes(R.string.password_wrong);
                else
                    Notifications.showToastResNow(R.string.password_wrong);
                return;

            default:
                return;
        }

        if (FeatureFlags.isManageMode())
            Notifications.showToastRes(resId);
        else
            Notifications.showToastResNow(resId);
    }

    @Override
    public void run() {
        // A null or empty password skips every check and leaves PASSWORD_NG, but the result is
        // still posted below.
        if (mPassword != null && mPassword.length() > 0) {
            String md5 = Md5Hash.md5(mPassword);
            if (FeatureFlags.isManageMode() || FeatureFlags.isCacheMode()) {
                // パスワードをサーバーに送って照合
                Auth auth = new Auth(mContext);
                ArrayList<String> params = new ArrayList<String>();
                params.add(String.format("%s:%s", "password", md5));
                params.add(String.format("%s:%s", "password_enckey", ConfigStore.userSettings.getString("ENCODE_KEY")));
                // Each mode caches its hash under its own key, so a hash verified in manage mode
                // is never used in cache mode and the other way round.
                String prefKey = "";
                if (FeatureFlags.isManageMode()) {
                    prefKey = "MANAGE_PASSWORD";
                } else if (FeatureFlags.isCacheMode()) {
                    prefKey = "MANAGE_PASSWORD_CACHE";
                }
                // Without a network, verifyPassword is never called because of the short-circuit,
                // and control goes to the result-code check. If verifyPassword returns true but
                // isSuccess is false, the result stays NG and nothing is cached.
                if (AppUtil.isNetworkAvailable(mContext) && auth.verifyPassword(params)) {
                    if (auth.isSuccess()) {
                        ConfigStore.userSettings.putString(prefKey, md5); // キャッシュする
                        mResult = PASSWORD_OK;
                    }
                } else if (auth.getResultCode() == -1) {
                    // ネットワークエラーならキャッシュされたパスワードと比較
                    String value = ConfigStore.userSettings.getString(prefKey);
                    // An empty or missing cache means the password cannot be checked offline, so
                    // the user is told a network is needed. A cached hash that differs leaves NG.
                    if (value != null && value.length() > 0) {
                        if (value.equals(md5)) {
                            mResult = PASSWORD_OK;
                        }
                    } else {
                        mResult = PASSWORD_NEED_NETWORK;
                    }
                }
            } else if (FeatureFlags.isStandardMode()) {
                // 手元でmd5と照合して通過
                if (md5.equals(ConfigStore.commonSettings.getString(AppConstants.PASSWORD_HASH_KEY)))
                    mResult = PASSWORD_OK;
            } 
        }
        // The result is posted to the main looper so that onResult, and the toasts it shows, run
        // on the UI thread and not on this worker thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                onResult(mResult);
            }
        });
    }
}
