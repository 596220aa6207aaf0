/*
 * Encrypts a string with a password and a caller-supplied salt into one Base64 string.
 * encryptWithPassword has deriveKey produce 48 bytes and splits them into an AES-256 key and an
 * IV. It then runs AES-CBC with PKCS5 padding through encryptAes and prefixes the raw salt to the
 * result. The single shared instance holds no state, and randomBytes can supply the salt.
 */
package jp.co.obranix.consumer.ifilter.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordCipher {
	public static final PasswordCipher instance = new PasswordCipher();

	private PasswordCipher() {}

	public byte[] randomBytes(int length) {
		SecureRandom secureRandom = new SecureRandom();
		byte[] bytes = new byte[length];
		secureRandom.nextBytes(bytes);
		return bytes;
	}

	// Result is Base64 of the salt followed by the Base64-encoded AES ciphertext.
	public String encryptWithPassword(String data, String password, byte[] salt) {
		Objects.requireNonNull(data, "data");
		Objects.requireNonNull(password, "password");
		Objects.requireNonNull(salt, "salt");

		byte[] keyAndIv = deriveKey(salt, password);
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		// Bytes 0 to 31 become the key and bytes 32 to 47 the IV.
		byte[] encrypted = encryptAes(bytes, Arrays.copyOfRange(keyAndIv, 0, 32), Arrays.copyOfRange(keyAndIv, 32, 48));

		return Base64.encodeToString(concat(salt, encrypted), Base64.NO_WRAP);
	}

	// Derives 48 bytes (32-byte key and 16-byte IV) by chaining SHA-256 over the previous output, password and salt.
	private byte[] deriveKey(byte[] salt, String password) {
		try {
			byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
			byte[] derived = new byte[0];
			// Each SHA-256 round adds 32 bytes, so the loop stops after two rounds at 64 bytes.
			// Only the first 48 are used.
			while (derived.length < 48) {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(concat(concat(derived, bytes), salt));
				derived = concat(derived, digest);
			}
			return derived;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private byte[] encryptAes(byte[] plain, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			// The ciphertext is Base64-encoded here, so encryptWithPassword encodes it a second
			// time, together with the salt.
			return Base64.encode(cipher.doFinal(plain), Base64.NO_WRAP);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		// Either array may be empty, as the first round of deriveKey is.
		byte[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
