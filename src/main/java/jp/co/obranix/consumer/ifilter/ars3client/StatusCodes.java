/*
 * Base error code fixed at class load: -4 in isSoho builds, otherwise -3.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import flags.FeatureFlags;

public class StatusCodes {
	public static final int ERROR_CODE_BASE = FeatureFlags.isSoho() ? -4 : -3;
}
