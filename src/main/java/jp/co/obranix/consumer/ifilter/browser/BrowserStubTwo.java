/*
 * An empty final class with no fields, no methods and no behavior.
 */
package jp.co.obranix.consumer.ifilter.browser;

public final class BrowserStubTwo {
}
