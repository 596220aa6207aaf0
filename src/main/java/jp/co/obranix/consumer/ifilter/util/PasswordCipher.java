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

		byte[] dx = deriveKey(salt, password);
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		byte[] encryptAes = encryptAes(bytes, Arrays.copyOfRange(dx, 0, 32), Arrays.copyOfRange(dx, 32, 48));

		String encoded = Base64.encodeToString(concat(salt, encryptAes), Base64.NO_WRAP);
		return encoded;
	}

	// Derives 48 bytes (32-byte key and 16-byte IV) by chaining SHA-256 over the previous output, password and salt.
	private byte[] deriveKey(byte[] salt, String password) {
		try {
			byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
			byte[] derived = new byte[0];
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
			Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
			instance.init(1, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			byte[] encode = Base64.encode(instance.doFinal(plain), Base64.NO_WRAP);
			return encode;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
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
