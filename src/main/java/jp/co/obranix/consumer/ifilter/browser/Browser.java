package jp.co.obranix.consumer.ifilter.browser;

import crypto.Cryptor;

/**
 * Objects the browser shares with the filtering side.
 */
public class Browser {
    /** Cipher of the rating protocol, keyed on every load of the common settings. */
    public static final Cryptor arsCryption = new Cryptor();
    public static jp.co.obranix.consumer.ifilter.ars3client.OfficeChecker checkOffice = new jp.co.obranix.consumer.ifilter.ars3client.OfficeChecker();
}
