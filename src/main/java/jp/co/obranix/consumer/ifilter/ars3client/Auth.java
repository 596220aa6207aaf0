package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.Context;

/**
 * Authentication and password checks with the rating server.
 */
public class Auth {
    private final Context context;

    public Auth(Context context) {
        this.context = context;
    }

    /**
     * Body of a keyed exchange (libarsbody): "protocol\r\n", the plaintext size, then the lines
     * arid, key (the reply's key text), params, protocol and serial_id encrypted with key, iv,
     * salt and the 4-byte check key mac of a crypto.Cryptor; null on failure.
     */
    static native byte[] makeBodyJNI(String arid, String key, String params, String protocol, String serialId, int encodeType, byte[] iv, byte[] arsKey, byte[] salt, byte[] mac);
}
