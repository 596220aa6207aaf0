package jp.co.obranix.consumer.ifilter.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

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
		k4.k_2.e(data, "data");
		k4.k_2.e(password, "password");
		k4.k_2.e(salt, "salt");

		byte[] dx = deriveKey(salt, password);
		byte[] bytes = data.getBytes(q4.c_2.b);
		k4.k_2.d(bytes, "this as java.lang.String).getBytes(charset)");
		byte[] encryptAes = encryptAes(bytes, b4.b_2.e(dx, 0, 32), b4.b_2.e(dx, 32, 48));

		String encoded = Base64Codec.encodeToString(b4.b_2.h(salt, encryptAes), 2);
		k4.k_2.d(encoded, "encodeToString(salt + encrypted, Base64.NO_WRAP)");
		return encoded;
	}

	// Derives 48 bytes (32-byte key and 16-byte IV) by chaining SHA-256 over the previous output, password and salt.
	private byte[] deriveKey(byte[] salt, String password) {
		try {
			byte[] bytes = password.getBytes(q4.c_2.b);
			k4.k_2.d(bytes, "this as java.lang.String).getBytes(charset)");
			byte[] derived = new byte[0];
			while (derived.length < 48) {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(b4.b_2.h(b4.b_2.h(derived, bytes), salt));
				k4.k_2.d(digest, "dx");
				derived = b4.b_2.h(derived, digest);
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
			byte[] encode = Base64Codec.encode(instance.doFinal(plain), 2);
			k4.k_2.d(encode, "encode(encrypted, Base64.NO_WRAP)");
			return encode;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows checked exceptions without declaring them.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
