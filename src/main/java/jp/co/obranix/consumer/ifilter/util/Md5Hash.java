/*
 * Hashes a non-empty string with MD5 over its bytes in the platform default charset and returns
 * the digest as lowercase hex; null or empty input throws IllegalArgumentException.
 */
package jp.co.obranix.consumer.ifilter.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hash {

	public static String md5(final String stringToEncrypt) {
		if (stringToEncrypt == null || stringToEncrypt.length() == 0) {
			throw new IllegalArgumentException("String to encrypt cannot be null or zero length");
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(stringToEncrypt.getBytes());
			return toHex(digest.digest());
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static String toHex(final byte[] md5Bytes) {
		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<md5Bytes.length; i++) {
			// A byte below 0x10 gets a leading zero, so 0x0a becomes "0a" and every byte yields
			// two characters, giving 32 characters for MD5's 16 bytes.
			hexString.append(((md5Bytes[i]&0xff) < 0x10) ? "0"+Integer.toHexString((0xFF & md5Bytes[i])) : Integer.toHexString(0xFF & md5Bytes[i]));
		}
		return hexString.toString();
	}

}
