package jp.co.obranix.consumer.ifilter.browser;

/**
 * One browser tab: its page view, the network address it last started and whether the filter
 * blocked that page.
 */
public class Tab {
    private final TitleBarWebView mWebView;
    private String mUrl;
    private boolean mBlocked;
    /** The last page had a certificate error (the load was cancelled). */
    boolean mSslError;

    Tab(TitleBarWebView webView) {
        mWebView = webView;
    }

    public TitleBarWebView getWebView() {
        return mWebView;
    }

    /** The last http(s) address the tab started, or "" before the first. */
    public String getUrl() {
        return mUrl == null ? "" : mUrl;
    }

    void setUrl(String url) {
        mUrl = url;
    }

    /** The block page stands in place of the last page. */
    public boolean isBlocked() {
        return mBlocked;
    }

    void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }
}
