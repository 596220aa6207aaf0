/*
 * Exposes the allowed host names as a public static array that any code can read or replace.
 */
package whitelist;

/**
 * Hosts the operator edition always allows: its own portal and support sites.
 */
public class WhitelistHosts {
    public static String[] hosts = {"portal.operator.example", "support.operator.example"};
}
