/*
 * Background thread that reports accumulated use time to the receiver server every ten minutes, or
 * once when singleShot is set. Each pass sends only in filter or video editions when
 * AppUtil.isUseTimeCountable is true. ARS client builds also need an ARID and auth status 2, and
 * every build needs a network. Other builds also skip the send if the last one was under a minute
 * ago, using a time stored in shared preferences. cancel stops the loop.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.core.AppConfig;
import app.core.AppContext;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import http.HttpRequest;

/**
 * 利用時間集計処理
 */
public class UseTimeTask extends Thread {
    /**
     * Cleared only by cancel.
     */
    private boolean running = true;
    private boolean singleShot;

    /**
     * コンストラクタ
     *
     * @param singleShot 一度だけ送信するか
     */
    public UseTimeTask(boolean singleShot) {
        this.singleShot = singleShot;
    }

    /**
     * body生成
     *
     * @param arid   アイファID
     * @param time   現在時刻
     * @param uuid   UUID
     * @param useTime 利用時間（分）
     * @param pageTitle
     * @param modelInfo
     * @param encodeType
     * @param arsKey 暗号用乱数
     * @param arsE   暗号用E
     * @param arsD   暗号用D
     * @param arsB   暗号用B
     * @return バイナリ形式データ
     */
    private native byte[] makeBodyJNI(String arid, String time, String uuid, int useTime, String pageTitle, String modelInfo, int encodeType, byte[] arsKey, int arsE, int arsD, int arsB);

    public void cancel() {
        // running is read at the top of each pass.
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        while (running) {
            boolean enabled = false;

            if (FeatureFlags.isFilterEdition() || FeatureFlags.isVideoEdition()) {
                enabled = AppUtil.isUseTimeCountable();
            }

            // Periodic mode also needs AppContext.useTimeActive; singleShot bypasses that check.
            if ((singleShot || AppContext.useTimeActive) && enabled) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.context);

                String arid = ConfigStore.settings.getString("ARID");
                int authStatus = -1;
                long currentTime = 0;
                // currentTime stays 0 in ARS client builds, where the one-minute throttle is
                // skipped.
                if (FeatureFlags.isArsClient()) {
                    authStatus = ConfigStore.settings.getInt("AUTH_STATUS");
                } else {
                    currentTime = StrictTimeManager.getCurrentTime();
                }
                // ARS client builds need an ARID and an auth status of 2, the value Rating stores
                // after a successful authentication.
                if ((FeatureFlags.isArsClient() && arid.length() == 0) || (FeatureFlags.isArsClient() && authStatus != 2)) {
                    // アイファID未取得/認証エラーの場合は実行しない
                } else if (!AppUtil.isNetworkAvailable(AppContext.context)) {
                    // ネットワーク利用不可
                } else {
                    // 前回送信から1分以上経過している場合のみ送信する
                    if (FeatureFlags.isArsClient() || currentTime >= prefs.getLong("use_time_send_time", 0) + 60000) {
                        String sUrl;
                        sUrl = String.format("http://%s:%d/%s/use_time", ConfigStore.settings.getString("RECEIVER_SERVER_HOST"), ConfigStore.settings.getInt("RECEIVER_SERVER_PORT"), AppConfig.productCode);
                        // USE_TIME is divided by 60 with integer division, so 150 sends 2 and the
                        // remainder is dropped.
                        byte[] requestBody = makeBodyJNI(arid, AppUtil.formatTime(StrictTimeManager.getCurrentTime()), DeviceInfo.getUuid(), ConfigStore.settings.getInt("USE_TIME") / 60, "", AppConfig.productName, ConfigStore.settings.getInt("ENCODE_TYPE"), Browser.arsCryption.getKey(), Browser.arsCryption.getParamE(), Browser.arsCryption.getParamD(), Browser.arsCryption.getParamB());
                        HttpRequest http = new HttpRequest(sUrl);//利用時間の集計
                        http.setBody(requestBody);
                        if (FeatureFlags.isFilterEdition() || FeatureFlags.isVideoEdition()) {
                            byte[] responseData = http.send();
                            // The send time is stored only when a reply arrives, so a failed send
                            // is retried on the next pass; in ARS client builds the stored value
                            // is 0.
                            if (responseData != null) {
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putLong("use_time_send_time", currentTime);
                                edit.apply();
                                // リクエスト送信完了
                            }
                        }
                    }
                }
            }
            // singleShot makes exactly one pass, whether or not anything was sent.
            if (singleShot) {
                break;
            }
            // 600000 ms is ten minutes between passes.
            AppUtil.sleep(600000L);//10分間隔で利用時間集計処理を実行
        }
    }
}
