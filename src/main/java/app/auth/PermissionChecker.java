/*
 * Verifies a purchase by decoding publicKey as an X.509 RSA key and checking the Base64 signature
 * over the UTF-8 bytes of the purchase JSON with SHA1withRSA. Every failure, from empty input to a
 * malformed key, ends in false, so callers only ever get a yes or a no.
 */
package app.auth;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a Google Play purchase was signed with the app's Play licence key.
 */
public class PermissionChecker {
    private static final String TAG = "PermissionChecker";

    /**
     * The app's Play licence public key (Base64 X.509), kept outside the code; empty when there
     * is none, and then no purchase verifies.
     */
    public static String publicKey = "";

    /**
     * True only when signature (Base64) is a valid SHA1withRSA signature of originalJson under
     * publicKey.
     */
    public static boolean verifyPurchase(String signature, String originalJson) {
        // Any empty input fails before the key is parsed, so an app with no key set never reaches
        // the crypto code.
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(originalJson)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The JSON must be passed exactly as it was signed: one changed byte, even whitespace,
            // makes verify return false.
            verifier.update(originalJson.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // A malformed key or signature verifies nothing.
            Log.e(TAG, "Purchase verification failed.", e);
            return false;
        }
    }
}
