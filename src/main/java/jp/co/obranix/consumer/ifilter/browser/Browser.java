package jp.co.obranix.consumer.ifilter.browser;

import crypto.Cryptor;
import jp.co.obranix.consumer.ifilter.ars3client.OfficeChecker;

/**
 * Objects the browser shares with the filtering side.
 */
public class Browser {
    /** Cipher of the rating protocol, keyed on every load of the common settings. */
    public static final Cryptor arsCryption = new Cryptor();

    /** Whether the device is on the office network (SOHO); checked again on every options update. */
    public static final OfficeChecker checkOffice = new OfficeChecker();
}
