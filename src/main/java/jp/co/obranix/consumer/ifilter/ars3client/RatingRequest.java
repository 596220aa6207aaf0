/*
 * A plain holder that the caller fills in; url starts empty and the other fields start null or 0.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

/**
 * What a rating request asks about.
 */
public class RatingRequest {
    public String url = "";
    public String referer;
    public String userAgent;
    public int versionCode;
    public String versionName;
}
