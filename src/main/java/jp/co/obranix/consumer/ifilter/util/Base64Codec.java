package jp.co.obranix.consumer.ifilter.util;

import android.util.Base64;

/**
 * Base64 with the signatures and flags of android.util.Base64.
 */
public final class Base64Codec {
    private Base64Codec() {}

    public static String encodeToString(byte[] input, int flags) {
        return Base64.encodeToString(input, flags);
    }

    public static byte[] encode(byte[] input, int flags) {
        return Base64.encode(input, flags);
    }
}
