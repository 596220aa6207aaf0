/*
 * Builds the activation URL and the user agent suffix from AppConfig once, when the class loads,
 * so later changes to AppConfig do not reach them.
 */
package core;

import app.core.AppConfig;

/**
 * Where automatic activation signs the device up. A setting: tests point it at a local server.
 */
public class NetConfig {
    public static String activateUrl = AppConfig.scheme + AppConfig.registerHost + "smph/register/activate.php";
    /** Appended to "AutoActivate" in the activation request's user agent. */
    public static String userAgentSuffix = AppConfig.userAgent;
}
