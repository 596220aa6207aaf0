/*
 * Immutable value holding one distributed bookmark's url, title and list index, all set in the
 * constructor and only read through getters.
 */
package jp.co.obranix.consumer.ifilter.browser;

/**
 * One distributed bookmark from the server options: url, title and its index in the list.
 */
public class BookmarkData {
    private final String mUrl;
    private final String mTitle;
    private final int mIndex;

    public BookmarkData(String url, String title, int index) {
        mUrl = url;
        mTitle = title;
        mIndex = index;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIndex() {
        return mIndex;
    }
}
