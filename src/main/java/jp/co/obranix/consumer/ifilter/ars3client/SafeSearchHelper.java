/*
 * Enforces safe search for a page about to load. applySafeSearch picks a search service by the
 * URL's host and either rewrites the URL's query or writes a restricting cookie for the page URL.
 * The URL to load is left in the static url field and read back through getUrl. The boolean return
 * says whether anything was changed. Since url is static and cleared at the start of each
 * applySafeSearch call, it only ever reflects the most recent call.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;
import java.util.Set;

import app.core.AppConstants;
import app.core.ConfigStore;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

public class SafeSearchHelper {
    /**
     * Empty unless the last applySafeSearch returned true, in which case it holds the URL to load:
     * the rewritten URL for query-based services, or the unchanged page URL for cookie-based ones.
     */
    private static String url;
    
    /**
     * Level 2 forces ADLT=STRICT. Level 1 accepts DEMOTE or STRICT and only raises OFF to DEMOTE.
     * Any other level writes nothing. Returns true only after a cookie has been written, and then
     * records the page URL unchanged.
     */
    private static boolean setBingSafeSearch(String pageUrl, int safeSearchLevel) {
        if (safeSearchLevel == 2) {
            // syncronize
            CookieSyncManager.getInstance().sync();
            
            // The cookie store is synced first so that the read sees the latest cookies before
            // deciding whether to rewrite.
            String cookie = CookieManager.getInstance().getCookie(pageUrl);
            if (cookie == null || cookie.indexOf("SRCHHPGUSR=") == -1) {
                CookieManager.getInstance().setCookie(pageUrl, "SRCHHPGUSR=ADLT=STRICT; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");
            } else {
                // if they equal to STRICT, return
                int startIndex =cookie.indexOf("SRCHHPGUSR=");

                // Isolates the SRCHHPGUSR entry from its name up to the next "; " separator or the
                // end. For example, "A=1; SRCHHPGUSR=ADLT=OFF&X=2; B=3" gives
                // "SRCHHPGUSR=ADLT=OFF&X=2".
                int endIndex = cookie.indexOf("; ", startIndex);
                String target = "";
                if (endIndex > -1)
                    target = cookie.substring(startIndex, endIndex);
                else
                    target = cookie.substring(startIndex);
                if (target.indexOf("ADLT=STRICT") != -1)
                    return false;

                // rewrite users cookies
                if (target.indexOf("ADLT=") > -1) {
                    // An existing ADLT value is rewritten in place. Without one, the setting is
                    // appended with "&", so "SRCHHPGUSR=X=2" becomes "SRCHHPGUSR=X=2&ADLT=STRICT".
                    target = AppUtil.replaceParam(target, "ADLT=OFF", "ADLT=STRICT", false);
                    target = AppUtil.replaceParam(target, "ADLT=DEMOTE", "ADLT=STRICT", false);
                } else {
                    target = target + "&ADLT=STRICT";
                }
                // The rewritten entry is stored with a fixed domain, a root path and a far-future
                // expiry, so it covers every page of the site and persists.
                CookieManager.getInstance().setCookie(pageUrl, target + "; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");
            }
        }
        else if (safeSearchLevel == 1) {
            // syncronize
            CookieSyncManager.getInstance().sync();
            
            String cookie = CookieManager.getInstance().getCookie(pageUrl);
            if (cookie == null || cookie.indexOf("SRCHHPGUSR=") == -1) {
                CookieManager.getInstance().setCookie(pageUrl, "SRCHHPGUSR=ADLT=DEMOTE; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");
            } else {
                // if they are already DEMOTE or STRICT, return
                int startIndex =cookie.indexOf("SRCHHPGUSR=");

                int endIndex = cookie.indexOf("; ", startIndex);
                String target = "";
                if (endIndex > -1)
                    target = cookie.substring(startIndex, endIndex);
                else
                    target = cookie.substring(startIndex);
                // A stricter STRICT value is left alone at level 1, so this level never lowers a
                // setting.
                if (target.indexOf("ADLT=DEMOTE") != -1 || target.indexOf("ADLT=STRICT") != -1)
                    return false;

                // rewrite users cookies
                if (target.indexOf("ADLT=") > -1) {
                    target = AppUtil.replaceParam(target, "ADLT=OFF", "ADLT=DEMOTE", false);
                } else {
                    target = target + "&ADLT=DEMOTE";
                }
                CookieManager.getInstance().setCookie(pageUrl, target + "; domain=bing.com; path=/; expires=Fri, 31-Dec-9999 23:59:59 GMT;");
            }
        } else {
            return false;
        }

        url = pageUrl;
        return true;
    }
    
    public static String getUrl() {
        return url;
    }
    
    /**
     * Returns false only when the key already appears exactly once with the wanted value. A
     * missing key is appended. A wrong or duplicated key is rebuilt: for example,
     * "?q=a&safe=off&n=1" becomes "?q=a&n=1&safe=strict", with the key moved to the end.
     */
    private static boolean addQueryParameter(String targetUrl, String key, String value, boolean alsoInFragment) {
        boolean result = true;
        Uri uri = Uri.parse(targetUrl);
        List<String> values = uri.getQueryParameters(key);
        if (values == null || values.size() == 0) {
            // if none, add it
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter(key, value);
            url = builder.toString();
        } else if (values.size() == 1 && values.get(0).equals(value)) {
            result = false;
        } else {
            // if wrong, overwrite it
            Uri.Builder builder = uri.buildUpon();
            // The query is cleared and every other parameter is re-appended with all its values in
            // their original order. This drops every copy of the key before one correct copy is
            // added.
            builder.clearQuery();
            Set<String> paramNames = uri.getQueryParameterNames();
            for (String paramName : paramNames) {
                if (!key.equals(paramName)) {
                    List<String> paramValues = uri.getQueryParameters(paramName);
                    for (String paramValue : paramValues) {
                        builder.appendQueryParameter(paramName, paramValue);
                    }
                }
            }
            builder.appendQueryParameter(key, value);
            url = builder.toString();
        }
        
        if (alsoInFragment) {
            if (result)
                uri = Uri.parse(url);
            String fragment = uri.getFragment();
            String suffix = String.format("%s=%s", key, value);
            if (fragment == null || fragment.length() == 0) {
                Uri.Builder builder = uri.buildUpon();
                builder.encodedFragment(suffix);
                url = builder.toString();
                result = true;
            } else if (!fragment.equals(suffix) && !fragment.endsWith("&" + suffix)) {
                url = url + uri.toString() + "&" + suffix;
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Rejects with false, leaving url empty, when the URL is null or empty, safe search is off
     * (level below 1), the scheme is not http or https, the host is missing, or the host matches
     * no known service.
     */
    public static boolean applySafeSearch(String targetUrl) {
        // Cleared first so that getUrl never returns the result of an earlier call.
        url = "";
        if (targetUrl == null || targetUrl.length() < 1) {
            return false;
        }
        
        int safeSearchLevel = ConfigStore.commonSettings.getInt(AppConstants.SAFE_SEARCH_ENABLED_KEY);
        if (safeSearchLevel < 1) {
            return false;
        }
        
        // Level 2 is the strict level; otherwise the enabled flag gives the level.
        if (ConfigStore.commonSettings.getInt(AppConstants.SAFE_SEARCH_LEVEL_KEY) == 2) {
            safeSearchLevel = 2;
        }
        
        Uri uri = Uri.parse(targetUrl);
        
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equals("http") || scheme.equals("https"))) {
            return false;
        }
        
        String host = uri.getHost();
        if (host == null) {
            return false;
        } else {
            String key = "";
            String value = "";
            // For Google, only a root path or a path whose first segment is "search" is rewritten.
            // For example, "/search?q=x" gains "&safe=strict", while "/maps" returns false. Google
            // and Yahoo use one fixed value whatever the level.
            if (host.startsWith("www.google.co.") || host.equals("www.google.com") || host.equals("encrypted.google.com")) {
                List<String> paths = uri.getPathSegments();
                if (paths == null || paths.size() == 0) {
                    // NOP
                } else {
                    if (!"search".equals(paths.get(0)))
                        return false;
                }
                key = "safe";
                value = "strict";
            } else if (host.endsWith(".bing.com")) {
                // Bing and YouTube are restricted through cookies, so the URL itself is left as
                // given.
                return setBingSafeSearch(targetUrl, safeSearchLevel);
            } else if (host.endsWith("search.yahoo.co.jp")) {
                key = "vm";
                value = "r";
            } else if (host.endsWith(".youtube.com")) {
                return setYoutubeRestricted(targetUrl);
            } else {
                return false;
            }
            // Only query-based services reach this point, always with alsoInFragment false.
            return addQueryParameter(targetUrl, key, value, false);
        }
    }

    /**
     * YouTube has no levels. If there is no PREF cookie, one is created with f2=8000000. If PREF
     * exists without that value, it is appended with "&". Returns false when the value is already
     * there. No expiry is given, so the cookie lasts only for the session.
     */
    private static boolean setYoutubeRestricted(String pageUrl) {
        // synchronize
        CookieSyncManager.getInstance().sync();

        String cookie = CookieManager.getInstance().getCookie(pageUrl);
        if (cookie == null || cookie.indexOf("PREF=") == -1) {
            CookieManager.getInstance().setCookie(pageUrl, "PREF=f2=8000000; domain=.youtube.com; path=/;");
        } else {
            // if already restricted, return
            int startIndex =cookie.indexOf("PREF=");
            int endIndex = cookie.indexOf("; ", startIndex);
            String target = "";
            if (endIndex > -1)
                target = cookie.substring(startIndex, endIndex);
            else
                target = cookie.substring(startIndex);
            if (target.indexOf("f2=8000000") != -1)
                return false;

            target = target + "&f2=8000000";
            CookieManager.getInstance().setCookie(pageUrl, target + "; domain=.youtube.com; path=/;");
        }
        url = pageUrl;
        return true;
    }
}
