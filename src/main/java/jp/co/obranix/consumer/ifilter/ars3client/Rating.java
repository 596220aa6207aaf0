/*
 * Asks the ARS server to rate a URL and decodes the encrypted reply into a status, a 128-bit
 * category bitmap, a rating mode and a block of server options. sendRating checks network, ARID
 * and stored auth status, builds the encrypted body natively, posts it, and hands the reply to
 * parseResponse. parseResponse fills this object's fields, stores the new auth mode and applies
 * server options, then compares reset, home page and new-tab settings before and after to trigger
 * follow-up work. refresh calls sendRating at most once per day unless forced. The getters only
 * reflect a reply after sendRating has returned true.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Calendar;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserSettings;
import jp.co.obranix.consumer.ifilter.browser.ResetEvent;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import http.HttpRequest;

public class Rating extends ServerOptionsApplier {
    /**
     * Stays -1 until a reply is parsed; when a URL was sent, the value from the reply is then
     * replaced by the status from UrlPolicy.checkAccess.
     */
    private int status = -1;
    /**
     * One bit per category, most significant bit first within each byte, so byte 0 holds bits 0 to
     * 7; parseResponse fills it and formatCategories reads it.
     */
    private byte[] categoryBytes = new byte[16]; // 128ビット＝128カテゴリ分
    private int ratingMode;
    /**
     * Set only when the request carried a URL; refresh turns it into AppContext.ratingAllowed.
     */
    private boolean flagged = false;

    /**
     * Only ARS client builds start ratingMode at -1; other builds keep the int default 0 until a
     * reply is parsed.
     */
    public Rating() {
        if (FeatureFlags.isArsClient()) {
            ratingMode = -1;
        }
    }

    /**
     * レスポンスをパース
     *
     * @param responseBytes レスポンスデータ
     * @return パース結果
     */
    private boolean parseResponse(byte[] responseBytes) {
        // 受信失敗
        if (responseBytes == null) {
            // A null reply means the send produced no data; every early return leaves all fields
            // unchanged.
            return false;
        }

        // ヘッダーが不一致
        int posArsHeader = ArsHeader.HEADER_LENGTH;
        // The reply must begin with the fixed ArsHeader text; anything else is rejected before
        // decryption.
        if (!AppUtil.bytesToString(responseBytes, 0, posArsHeader).equals(ArsHeader.HEADER)) {
            return false;
        }

        // 乱数取得
        int randomNumber = AppUtil.bytesToInt(responseBytes, posArsHeader, 4);
        // The 4 bytes after the header are the random number passed to decrypt, and every
        // remaining byte is ciphertext.
        posArsHeader += 4;
        // paddingを除去した受信したデータを抜き出す。
        byte[] paddingContent = AppUtil.copyBytes(responseBytes, posArsHeader, responseBytes.length - posArsHeader);

        // Uses the stored ENCODE_TYPE, the same value sendRating passes when building the request.
        byte[] returnBuffer = Browser.arsCryption.decrypt(ConfigStore.settings.getInt("ENCODE_TYPE"), paddingContent, paddingContent.length, randomNumber);

        // 復号失敗
        if (returnBuffer == null || returnBuffer.length == 0) {
            return false;
        }

        // 固定長部分（モード、デバイスタイプ、ステータス、カテゴリ、レーティングモード）に満たない
        if (returnBuffer.length < 3 + categoryBytes.length + 1) {
            // The fixed part is 3 + 16 + 1 = 20 bytes (mode, device type, status, 16 category
            // bytes, rating mode); a shorter reply is refused here rather than letting
            // ByteBuffer.get throw BufferUnderflowException halfway through.
            return false;
        }

        // バイトを分解してセットする
        ByteBuffer buf = ByteBuffer.wrap(returnBuffer);
        // 前の認証ステータスを取得する。
        int AuthStatusOld = ConfigStore.settings.getInt("AUTH_STATUS");
        // The previous AUTH_STATUS is captured just above, before it is overwritten, so that the
        // change check further down can compare old and new modes; sendRating and UseTimeTask both
        // require the stored value to be 2.
        mode = buf.get();
        if (FeatureFlags.isArsClient()) {
            ConfigStore.settings.putInt("AUTH_STATUS", mode);
        }
        // デバイスタイプ（読み飛ばし）
        buf.get();
        // ステータス
        status = buf.get();
        // カテゴリ
        for (int i = 0; i < 16; i++) {
            // Bytes are copied in reply order, so the first category byte covers categories 0 to
            // 7.
            categoryBytes[i] = buf.get();
        }
        // レーティングモード
        ratingMode = buf.get();
        // バイナリ形式のオプション
        byte[] optionBin = new byte[buf.limit()];
        // Everything after the 20 fixed bytes is copied as the binary option block handed to
        // AppUtil.decodeOptions.
        int i = 0;
        while (buf.hasRemaining()) {
            optionBin[i++] = buf.get();
        }

        //アプリ運用設定（カスタマーサービス）
        int configServerUseHours = ConfigStore.options.getInt(AppConstants.USE_HOURS, 1);
        int configServerStoppedTimeLimit = ConfigStore.options.getInt(AppConstants.STOPPED_TIME_LIMIT, 1);
        int configServerTimeLimit = ConfigStore.options.getInt(AppConstants.TIME_LIMIT, 1);
        int configServerTimeUseLimit = ConfigStore.options.getInt(AppConstants.TIME_USE_LIMIT, 0);
        int configServerTimeUse = ConfigStore.options.getInt(AppConstants.TIME_USE);
        // ブラウザリセット機能設定取得
        // 既存の値
        int oldStartupType = 0;
        int oldExitType = 0;
        int oldIdleType = 0;
        int oldIdleTime = 300;
        int oldHomePageMode = -1;
        String oldHomePage = "";
        int oldNewTabType = -1;
        // Snapshot taken before applyOptions overwrites these keys, so changes made by this reply
        // can be detected afterwards.
        if (FeatureFlags.isArsClient()) {
            oldStartupType = ConfigStore.options.getInt(AppConstants.RESET_STARTUP_TYPE, 0);
            oldExitType = ConfigStore.options.getInt(AppConstants.RESET_EXIT_TYPE, 0);
            oldIdleType = ConfigStore.options.getInt(AppConstants.RESET_IDLE_TYPE, 0);
            oldIdleTime = ConfigStore.options.getInt(AppConstants.RESET_IDLE_TIME, 300); // 無操作自動リセット時間。
            oldHomePageMode = ConfigStore.settings.getInt(CommonSettings.startpageEditEnableKey);
            oldHomePage =  ConfigStore.settings.getString(CommonSettings.startpageUrlKey);
            oldNewTabType = ConfigStore.options.getInt(AppConstants.NEW_TAB_TYPE);
        }
        //アプリ運用設定(カスタマーサービス）設定とブラウザリセット設定のオプションパース
        applyOptions(AppUtil.decodeOptions(optionBin));
        //アプリ運用設定（カスタマーサービス）の利用時間、停止時間利用使用時間の通知を実施。
        if (configServerTimeUse > 0) {
            // Fires only when TIME_USE was positive before this reply's options were applied.
            ServerOptionsApplier.notifyUsageLimits(configServerUseHours, configServerStoppedTimeLimit, configServerTimeLimit, configServerTimeUseLimit);
        }

        if (FeatureFlags.isArsClient()) {
            // 認証状態が以前と異なるか
            boolean onStatusChanged = (AuthStatusOld != this.mode);

            applyResetSettings(oldStartupType, oldExitType, oldIdleType, oldIdleTime);
            applyHomePage(oldHomePageMode, oldHomePage);
            // applyAfterUpdate receives true exactly when the new mode is 2, the value sendRating
            // treats as authenticated.
            if (onStatusChanged) applyAfterUpdate(this.mode == 2);
            // A changed NEW_TAB_TYPE clears the block-off preferences.
            if (ConfigStore.options.getInt(AppConstants.NEW_TAB_TYPE) != oldNewTabType) clearBlockOffPrefs();
        }
        // パース成功
        return true;
    }

    /**
     * Compares the four reset values now in options with the old ones passed in, and does nothing
     * if all match. If the startup type changed, type 1 enables the app-stopped reset when exit
     * type is 0, sets the idle timeout and enables the idle reset when idle type is 1; any other
     * type switches both resets off. If only the other values changed, type 1 is reapplied and
     * other types leave ResetEvent untouched.
     */
    private void applyResetSettings(int startType, int releaseType, int idleType, int idleTime) {
        int uiResetStartupType = ConfigStore.options.getInt(AppConstants.RESET_STARTUP_TYPE, 0);
        int uiResetExitType = ConfigStore.options.getInt(AppConstants.RESET_EXIT_TYPE, 0);
        int uiResetIdleType = ConfigStore.options.getInt(AppConstants.RESET_IDLE_TYPE, 0);
        int uiResetIdleTime = ConfigStore.options.getInt(AppConstants.RESET_IDLE_TIME, 300);
        if ((uiResetStartupType != startType) || (uiResetExitType != releaseType) || (uiResetIdleType != idleType) || (uiResetIdleTime != idleTime)) {
            // Example: startup type 0 becomes 1, exit type 0, idle type 1, idle time 600: the
            // app-stopped reset is enabled, the timeout becomes 600 and the idle reset is enabled.
            if (uiResetStartupType != startType) {
                switch (uiResetStartupType) {
                    case 1:
                        ResetEvent.appStoppedEvent(uiResetExitType == 0);
                        ResetEvent.setIdleTimeout(uiResetIdleTime);
                        ResetEvent.idleTimeoutEvent(uiResetIdleType == 1);
                        return;
                    default:
                        ResetEvent.appStoppedEvent(false);
                        ResetEvent.idleTimeoutEvent(false);
                        return;
                }
            }
            // Reached only when the startup type is unchanged. Example: type stays 1 and idle time
            // goes from 300 to 600, so the new timeout is applied.
            switch (uiResetStartupType) {
                case 1:
                    ResetEvent.appStoppedEvent(uiResetExitType == 0);
                    ResetEvent.setIdleTimeout(uiResetIdleTime);
                    ResetEvent.idleTimeoutEvent(uiResetIdleType == 1);
            }
        }
    }

    /**
     * When either the edit-enable mode or the start-page URL changed and the mode is now 1, the
     * browser home page is refreshed from the ARS value; a change to any other mode does nothing
     * here.
     */
    private void applyHomePage(int formerSetting, String formerValue) {
        int currentMode = ConfigStore.settings.getInt(CommonSettings.startpageEditEnableKey);
        String currentValue = ConfigStore.settings.getString(CommonSettings.startpageUrlKey);
        if (formerSetting != currentMode || ! formerValue.equals(currentValue)) {
            if (currentMode == 1) {
                BrowserSettings.getInstance(AppContext.context).setHomePageFromARS();
            }
        }
    }
    /**
     * カテゴリバイト列を文字列に変換
     *
     * @return カテゴリを出力した文字列
     */
    private String formatCategories(byte[] byteCategories) {
        // Null input, like a bitmap with no bits set, yields the string "-1".
        if (byteCategories == null) {
            return "-1";
        }
        String categories = "";
        // Bit i is read from byte i/8 with mask 128 >> (i % 8), and bit 0 is always skipped.
        // Example: a first byte of 0x60 sets bits 1 and 2, giving "33/34".
        for (int i = 0; i < 128; i++) {
            if (i == 0) {
                continue;
            }
            // カテゴリが1か0か判定
            if ((byteCategories[i / 8] & (128 >> (i % 8))) != 0) {
                if (categories.length() == 0) {
                    // The first number has no leading slash and later ones are prefixed with one,
                    // so the output is slash-separated.
                    categories = String.format("%d", i + 32);
                } else {
                    categories += String.format("/%d", i + 32);
                }
            }
        }
        if (categories.length() == 0) {
            categories = "-1";
        }
        return categories;
    }

    /**
     * body生成
     *
     * @param arid        アイファID
     * @param uuid        UUID
     * @param urlFlag     URLの有無
     * @param url         URL
     * @param userAgent   UA
     * @param versionCode
     * @param versionName
     * @param pageTitle
     * @param modelInfo
     * @param storeId
     * @param encodeType
     * @param arsKey      暗号用乱数
     * @param arsE        暗号用E
     * @param arsD        暗号用D
     * @param arsB        暗号用B
     * @return バイナリ形式データ
     */
    private native byte[] makeBodyJNI(String arid, String uuid, int urlFlag, String url, String userAgent, int versionCode, String versionName, String pageTitle, String modelInfo, String storeId, int encodeType, byte[] arsKey, int arsE, int arsD, int arsB);

    /**
     * Returns false with no network, with an empty ARID, or unless the stored AUTH_STATUS is 2,
     * and also when the reply fails to parse. On success the fields hold this reply, and for a URL
     * request flagged and status come from UrlPolicy.
     */
    public final boolean sendRating(RatingRequest opt, String versionLines) {
        if (AppUtil.isNetworkAvailable(AppContext.context)) {
            int urlFlag = 0;
            String sendUrl;
            RatingRequest option;
            // Set only in debug mode, where it times the round trip for the log.
            Long start = 0L;
            if (ConfigStore.settings.getString("ARID").length() == 0) {
                // アイファID未設定の場合は実行しない
                return false;
            }
            if (ConfigStore.settings.getInt("AUTH_STATUS") != 2) {
                // 認証失敗
                return false;
            }

            if (AppContext.debugMode) {
                start = StrictTimeManager.getCurrentTime();
            }
            if (opt != null) {
                // The caller's object is reused, so its url is rewritten in place: stripComment
                // first, then normalizeUrl.
                option = opt;
                option.url = ServerOptionsApplier.stripComment(opt.url);
                option.url = AppUtil.normalizeUrl(option.url);
                if (AppContext.debugMode) {
                    Log.d("Rating", "url:" + option.url);
                }
            } else {
                option = new RatingRequest();
            }

            if (option.url.isEmpty() == false) {
                // urlFlag 1 tells the request body that a URL is included, and after a successful
                // parse it triggers the UrlPolicy step.
                urlFlag = 1;
            }

            sendUrl = String.format("http://%s:%d/%s/rating", ConfigStore.settings.getString("ARS_SERVER_HOST"), ConfigStore.settings.getInt("ARS_SERVER_PORT"), AppConfig.productCode);
            String storeId = null;
            // storeId stays null outside ARS client builds.
            if (FeatureFlags.isArsClient()) {
                storeId = ConfigStore.settings.getString("SERIALID");
            }
            // The key and parameters come from Browser.arsCryption, the same object parseResponse
            // uses to decrypt the reply.
            byte[] requestBody = makeBodyJNI(ConfigStore.settings.getString("ARID"), DeviceInfo.getUuid(), urlFlag, option.url, option.userAgent, option.versionCode, option.versionName, versionLines, AppConfig.productName, storeId, ConfigStore.settings.getInt("ENCODE_TYPE"), Browser.arsCryption.getKey(), Browser.arsCryption.getParamE(), Browser.arsCryption.getParamD(), Browser.arsCryption.getParamB());
            HttpRequest http = new HttpRequest(sendUrl);
            http.setBody(requestBody);
            // A null result is handled by parseResponse, which returns false.
            byte[] responseData = http.send();
            if (AppContext.debugMode) {
                Log.d("Rating", "Rating speed:" + (StrictTimeManager.getCurrentTime() - start));
            }

            if (parseResponse(responseData)) {
                if (urlFlag != 0) {
                    // checkAccess receives the server status and returns a Boolean flag at index 0
                    // and a status string at index 1; that string replaces the status.
                    Object[] results = UrlPolicy.checkAccess(this.status);
                    this.flagged = (boolean) results[0];
                    this.status = AppUtil.parseInt((String) results[1]);
                    if (FeatureFlags.isArsClient()) {
                        // In ARS client builds, statuses below StatusCodes.ERROR_CODE_BASE are
                        // shifted up by 256.
                        if (this.status < StatusCodes.ERROR_CODE_BASE) {
                            this.status += 256;
                        }
                    }
                }
                // リクエスト成功
                return true;
            } else {
                // リクエスト失敗
                return false;
            }
        }
        return false;
    }

    /**
     * 次回取得時刻を過ぎているか強制更新の場合にレーティングを取得する。
     *
     * @param force 強制更新
     * @return 取得できたか
     */
    public boolean refresh(boolean force) {
        boolean result = false;
        final long deadline = AppContext.nextRatingTime;
        // Runs when the stored deadline has passed or force is true; otherwise it returns false
        // without contacting the server.
        if (deadline < System.currentTimeMillis() || force) {
            RatingRequest option = new RatingRequest();
            // A fixed non-empty URL makes urlFlag 1, so flagged and status are computed through
            // UrlPolicy.
            option.url = "https://www.youtube.com/";
            // A status of 18 counts as failure, so the deadline is left unchanged and the next
            // call tries again.
            if (sendRating(option, "") && (getStatus() != 18)) {
                // ratingAllowed is the inverse of flagged.
                AppContext.ratingAllowed = (!this.isFlagged());

                Calendar nextRatingTime = Calendar.getInstance();
                // 日付を一つ進める。
                nextRatingTime.add(Calendar.DAY_OF_MONTH, 1);
                // 0:00 にする。
                nextRatingTime.set(Calendar.HOUR_OF_DAY, 0);
                nextRatingTime.set(Calendar.MINUTE, 0);
                // Example: a successful call at 15:20 on the 3rd schedules the next one for 00:00
                // on the 4th in local time.
                AppContext.nextRatingTime = nextRatingTime.getTimeInMillis();
                result = true;
            }
        }
        return result;
    }

    /***
     * 動画サイトモードを取得する
     *
     * @return -1未取得 0動画サイトモードON  1動画サイトモードOFF
     */

   public int getRatingMode() {
       // Returns the mode only when status is 6 or above 32 and the mode is 0 or 1. Example:
       // status 6 with mode 1 gives 1, while status 10 gives -1 whatever the mode.
       if( 6 == this.status || 32 < this.status){
           if (0 == this.ratingMode || 1 == this.ratingMode) {
               return this.ratingMode;
           }
       }
       return -1;
   }

    /**
     * ステータスコードを取得
     *
     * @return コード値
     */
    public int getStatus() {
        // Holds -1 until a reply is parsed.
        return this.status;
    }

    /**
     * カテゴリを取得
     *
     * @return カテゴリ文字列
     */
    public String getCategories() {
        // Reads the bitmap from the most recent successful parse.
        return formatCategories(this.categoryBytes);
    }
    public boolean isFlagged() { return this.flagged;}
}
