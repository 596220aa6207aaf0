/*
 * Decodes rating-protocol bodies. setKey derives the AES key, the fixed IV and the 4-byte check
 * key from the key text. decrypt uses them to undo the encryption when the encode type calls for
 * it, then recomputes the body check before returning the plaintext. A Cryptor holds one key at a
 * time, so setKey must run for the key in use before decrypt.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rating protocol's cipher, keyed with the provisioned ENCODE_KEY.
 *
 * Key material: K = SHA-256(UTF-8 key text), the AES-256 key; IV = AES_K(16 zero bytes); the
 * check key M = the first 4 bytes of SHA-256(K), from which E = M[0..1] (seed), B = 256 + M[2]
 * (base) and D = 65521 - M[3] (modulus) of the body check: c = E mod D, then c = (c * B + x) mod D
 * over every plaintext byte x, written as 4 bytes big-endian.
 *
 * Encode type 0 sends P + check; type 1 sends AES-256-CBC(K, IV, salt + P + check + zero padding
 * to 16 bytes), where salt is 16 random bytes. The native body builders write the same format.
 */
public class Cryptor {
    private String key = "";
    private byte[] keyBytes;
    private byte[] iv;
    private byte[] mac;

    public Cryptor() {
        setKey("");
    }

    public void setKey(String key) {
        this.key = key == null ? "" : key;
        try {
            keyBytes = MessageDigest.getInstance("SHA-256").digest(this.key.getBytes(StandardCharsets.UTF_8));
            mac = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyBytes), 4);
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
            iv = aes.doFinal(new byte[16]);
        } catch (GeneralSecurityException e) {
            // Every Java platform is required to provide SHA-256 and AES, so this is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    public void setEncodeKey(String key) {
        setKey(key);
    }

    /** The AES-256 key. */
    public byte[] getKey() {
        // Returns a copy, so callers cannot alter the key the cipher uses.
        return keyBytes.clone();
    }

    /** The CBC IV, fixed per key; the random salt block makes each message differ. */
    public byte[] getIv() {
        return iv.clone();
    }

    /** 16 fresh random bytes that start the encrypted plaintext. */
    public byte[] getSalt() {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    /** The 4-byte check key that E, B and D come from. */
    public byte[] getMac() {
        return mac.clone();
    }

    /** Seed of the body check. */
    public int getParamE() {
        // The first two check key bytes read as an unsigned 16-bit number, from 0 to 65535.
        return ((mac[0] & 0xff) << 8) | (mac[1] & 0xff);
    }

    /** Modulus of the body check. */
    public int getParamD() {
        return 65521 - (mac[3] & 0xff);
    }

    /** Base of the body check. */
    public int getParamB() {
        return 256 + (mac[2] & 0xff);
    }

    /**
     * Decodes the first length bytes of data to the n-byte plaintext; null when the encode type
     * is unknown, the sizes do not fit or the check fails (a wrong key or damaged data).
     */
    public byte[] decrypt(int encodeType, byte[] data, int length, int n) {
        if (data == null || n < 0 || length > data.length) {
            return null;
        }
        byte[] plain;
        int offset;
        if (encodeType == 0) {
            plain = data;
            offset = 0;
        } else if (encodeType == 1) {
            // Encrypted bodies are whole 16-byte blocks holding the salt, the plaintext and the
            // check: for n = 10 that needs at least 30 bytes, so 32.
            if (length % 16 != 0 || length < 16 + n + 4) {
                return null;
            }
            try {
                Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
                plain = aes.doFinal(data, 0, length);
            } catch (GeneralSecurityException e) {
                return null;
            }
            offset = 16;
        } else {
            return null;
        }
        // This covers type 0, where the body is the n plaintext bytes followed by the 4 check
        // bytes, with no salt.
        if (length < offset + n + 4) {
            return null;
        }
        int base = getParamB();
        int modulus = getParamD();
        // c stays below the modulus, at most 65520, so c * base + 255 stays under 65520 * 511 +
        // 256 and fits an int. With check key bytes 01 02 03 04, E = 258, B = 259 and D = 65517,
        // and a first byte 0x41 gives (258 * 259 + 65) mod 65517 = 1370.
        int c = getParamE() % modulus;
        for (int i = 0; i < n; i++) {
            c = (c * base + (plain[offset + i] & 0xff)) % modulus;
        }
        int sent = ((plain[offset + n] & 0xff) << 24) | ((plain[offset + n + 1] & 0xff) << 16)
                | ((plain[offset + n + 2] & 0xff) << 8) | (plain[offset + n + 3] & 0xff);
        // The sent value is read as a signed int while c is never negative and stays under 65536,
        // so its top two bytes must be 0 for a match.
        if (sent != c) {
            return null;
        }
        return Arrays.copyOfRange(plain, offset, offset + n);
    }
}
