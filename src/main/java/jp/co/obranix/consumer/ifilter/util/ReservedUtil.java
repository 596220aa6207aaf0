/*
 * Declares an empty, final utility class with no members.
 */
package jp.co.obranix.consumer.ifilter.util;

public final class ReservedUtil {
}
