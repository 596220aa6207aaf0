/*
 * Protocol header line, chosen by edition flag at class load, and its character length.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import flags.FeatureFlags;

final class ArsHeader {
	public static final String HEADER = FeatureFlags.isSoho() ? "ARS/SOHO\r\n" : "ARS/3.0\r\n";
	public static final int HEADER_LENGTH = HEADER.length();
}
