/*
 * Fetches the server's clock. fetchServerTime posts an encrypted ARID request to the server_time
 * path on the ARS host. parseResponse checks the header, decrypts the reply and reads a decimal
 * seconds value ending in CRLF, returning it in milliseconds. Every failure returns 0, so callers
 * must treat 0 as no time received.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.util.Log;

import app.core.AppConfig;
import app.core.AppContext;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import http.HttpRequest;

/**
 * 時刻同期用処理
 */
public class ServerTime extends ServerOptionsApplier {

    /**
     * レスポンスをパース
     *
     * @param responseBytes レスポンスデータ
     * @return パース結果
     */
    private long parseResponse(byte[] responseBytes) {
        // Index of the first CRLF in the decrypted text.
        int cr;

        // 受信失敗
        if (responseBytes == null) {
            return 0;
        }

        // ヘッダー部分を抜き出す
        int pos = ArsHeader.HEADER_LENGTH;
        String header = AppUtil.bytesToString(responseBytes, 0, pos);
        // ヘッダーが不一致
        if (!header.equals(ArsHeader.HEADER)) {
            return 0;
        }

        // 乱数取得
        int randNum = AppUtil.bytesToInt(responseBytes, pos, 4);
        pos += 4;

        // 受信したデータから暗号用パディング除去したものを抜き出す。
        byte[] paddingContent = AppUtil.copyBytes(responseBytes, pos, responseBytes.length - pos);

        byte[] tmpBytes = Browser.arsCryption.decrypt(ConfigStore.settings.getInt("ENCODE_TYPE"), paddingContent, paddingContent.length, randNum);

        // 復号失敗
        if (tmpBytes == null || tmpBytes.length == 0) {
            return 0;
        }

        // ステータスコードが不一致
        if (tmpBytes[0] != 2) {
            // The first decrypted byte must be 2; the text starts at the byte after it.
            return 0;
        }

        // 改行で文字列を区切る
        String tmp = AppUtil.bytesToString(tmpBytes, 1, tmpBytes.length - 1);
        // The number must end with CRLF; text without one is rejected.
        if ((cr = tmp.indexOf("\r\n")) == -1) {
            return 0;
        }

        long millis = AppUtil.parseInt(tmp.substring(0 ,cr));
        if (AppContext.debugMode) {
            Log.d("SERVER_TIME", "server_time:"+millis);
        }
        // millis is a long, so multiplying by 1000 cannot overflow an int. Example: "12345\r\n"
        // returns 12345000.
        return millis * 1000;//秒で受け取るのでミリ秒を返す。
    }

    /**
     * body生成
     *
     * @param arid   アイファID
     * @param settingBitmap
     * @param modelInfo
     * @param encodeType
     * @param arsKey 暗号用乱数
     * @param arsE   暗号用E
     * @param arsD   暗号用D
     * @param arsB   暗号用B
     * @return バイナリ形式データ
     */
    private native byte[] makeBodyJNI(String arid, String settingBitmap, String modelInfo, int encodeType, byte[] arsKey, int arsE, int arsD, int arsB);

    public final long fetchServerTime(){
        // Each early return yields 0, the same value used for parse failures.
        if (!AppUtil.isNetworkAvailable(AppContext.context)) {
            // ネットワーク利用不可
            return 0;
        }

        String arid = ConfigStore.settings.getString("ARID");
        if (arid.length() == 0) {
            // アイファID未設定の場合は実行しない
            return 0;
        }

        String sUrl;
        sUrl = String.format("http://%s:%d/%s/server_time", ConfigStore.settings.getString("ARS_SERVER_HOST"), ConfigStore.settings.getInt("ARS_SERVER_PORT"), AppConfig.productCode);
        // The setting bitmap is always sent empty.
        byte[] requestBody = makeBodyJNI(arid, "", AppConfig.productName, ConfigStore.settings.getInt("ENCODE_TYPE"), Browser.arsCryption.getKey(), Browser.arsCryption.getParamE(), Browser.arsCryption.getParamD(), Browser.arsCryption.getParamB());
        HttpRequest http = new HttpRequest(sUrl);
        http.setBody(requestBody);
        byte[] responseData = http.send();
        long currentTime = parseResponse(responseData);
        return currentTime;
    }
}
