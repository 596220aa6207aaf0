package jp.co.obranix.consumer.ifilter.browser;

/**
 * Column lists of the bookmarks provider.
 */
public class BrowserFunc {
    /**
     * Readers index this by number: 1 url, 5 title, 6 favicon, 7 screenshot (thumbnail), 8 touch
     * icon.
     */
    public static final String[] HISTORY_PROJECTION = {
            BrowserProvider._ID,          // 0
            BrowserProvider.URL,          // 1
            BrowserProvider.VISITS,       // 2
            BrowserProvider.DATE,         // 3
            BrowserProvider.BOOKMARK,     // 4
            BrowserProvider.TITLE,        // 5
            BrowserProvider.FAVICON,      // 6
            BrowserProvider.THUMBNAIL,    // 7
            BrowserProvider.TOUCH_ICON,   // 8
            BrowserProvider.CREATED,      // 9
    };
}
