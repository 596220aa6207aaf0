/*
 * Runs one encrypted exchange with the rating server's auth endpoint for both device
 * authentication and password checks. exchange() builds the request body natively from the stored
 * ARID and serial ID with the shared Browser.arsCryption keys, posts it, checks the reply header,
 * decrypts the rest with a key made for this call, and parses "name:value" lines. The server's
 * result lands in resultCode, and an accepted reply also updates the stored auth status, expiry
 * time and last-update time and, only once, the HDID.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import app.core.AppConfig;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import crypto.Cryptor;
import http.HttpRequest;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * Authentication and password checks with the rating server.
 */
public class Auth {
    private final Context context;
    private int resultCode = -1;

    public Auth(Context context) {
        this.context = context;
    }

    /**
     * Body of a keyed exchange (libarsbody): "protocol\r\n", the plaintext size, then the lines
     * arid, key (the reply's key text), params, protocol and serial_id encrypted with key, iv,
     * salt and the 4-byte check key mac of a crypto.Cryptor; null on failure.
     */
    static native byte[] makeBodyJNI(String arid, String key, String params, String protocol, String serialId, int encodeType, byte[] iv, byte[] arsKey, byte[] salt, byte[] mac);

    /** Authenticates the device; true when the server accepted it. */
    public boolean authenticate(Object unused) {
        // exchange() is true whenever a reply was decoded, even a refusal, so success also needs
        // result 0.
        return exchange("") && isSuccess();
    }

    /** Authenticates again after new settings. */
    public boolean update(Object unused) {
        return authenticate(null);
    }

    /** Sends "name:value" params for checking; true when the server answered (see isSuccess). */
    public boolean verifyPassword(ArrayList<String> params) {
        // Unlike authenticate, true here only means a reply was decoded, and the caller reads
        // isSuccess or getResultCode for the verdict; params [a:1, b:2] are sent as the text
        // "a:1\r\nb:2".
        return exchange(TextUtils.join("\r\n", params));
    }

    public boolean isSuccess() {
        return resultCode == 0;
    }

    /** -1 until the server answered, then its result (0 accepted). */
    public int getResultCode() {
        return resultCode;
    }

    private boolean exchange(String params) {
        // Cleared first so a failed exchange never leaves the previous call's result behind.
        resultCode = -1;
        Cryptor cryptor = Browser.arsCryption;
        int encodeType = ConfigStore.settings.getInt("ENCODE_TYPE");
        // The current milliseconds, the product name and CRLF form a key that goes inside the
        // request and then decrypts the reply, so each call uses a different key.
        String replyKey = System.currentTimeMillis() + AppConfig.productName + "\r\n";
        // makeBodyJNI needs libarsbody; after the first load this call does nothing.
        NativeBodies.load();
        byte[] body = makeBodyJNI(ConfigStore.settings.getString("ARID"), replyKey, params, AppConfig.productName,
                ConfigStore.settings.getString("SERIALID"), encodeType, cryptor.getIv(), cryptor.getKey(), cryptor.getSalt(), cryptor.getMac());
        if (body == null) return false;
        HttpRequest http = new HttpRequest(String.format("http://%s:%d/%s/auth", ConfigStore.settings.getString("ARS_SERVER_HOST"),
                ConfigStore.settings.getInt("ARS_SERVER_PORT"), AppConfig.productCode));
        http.setBody(body);
        byte[] reply = http.send();
        int header = ArsHeader.HEADER_LENGTH;
        // A reply must hold the header text, then 4 bytes, then the encrypted data; anything
        // shorter or with another header counts as no answer and leaves resultCode at -1.
        if (reply == null || reply.length < header + 4
                || !ArsHeader.HEADER.equals(AppUtil.bytesToString(reply, 0, header))) return false;
        Cryptor replyCryptor = new Cryptor();
        replyCryptor.setKey(replyKey);
        byte[] data = AppUtil.copyBytes(reply, header + 4, reply.length - header - 4);
        // The 4 bytes after the header are read as an int and passed to decrypt as its last
        // argument.
        byte[] plain = replyCryptor.decrypt(encodeType, data, data.length, AppUtil.bytesToInt(reply, header, 4));
        if (plain == null) return false;
        Map<String, String> lines = parseLines(new String(plain, StandardCharsets.UTF_8));
        resultCode = AppUtil.parseInt(lines.get("result"));
        if (isSuccess()) {
            if (lines.containsKey("auth_status")) ConfigStore.common.putString("AUTH_STATUS", lines.get("auth_status"));
            // The licence end date, yyyyMMdd, as the settings screen shows it.
            if (lines.containsKey("auth_expire_time")) ConfigStore.common.putString("AUTH_EXPIRE_TIME", lines.get("auth_expire_time"));
            ConfigStore.common.putLong("AUTH_LAST_UPDATE", StrictTimeManager.getCurrentTime());
            // The HDID is written only while it is empty, so later successful exchanges keep the
            // first one.
            if (ConfigStore.common.getString("HDID").isEmpty()) ConfigStore.common.putString("HDID", DeviceInfo.getUuid());
        }
        return true;
    }

    /**
     * Splits on CRLF and on each line's first colon, so values may hold colons; lines with no
     * colon, or a colon at the start, are dropped, and a repeated name keeps its last value.
     * "result:0" gives result=0.
     */
    private static Map<String, String> parseLines(String text) {
        Map<String, String> map = new java.util.HashMap<>();
        for (String line : text.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) map.put(line.substring(0, colon), line.substring(colon + 1));
        }
        return map;
    }
}
