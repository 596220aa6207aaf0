/*
 * Wraps ContentResolver calls on AppConfig.bookmarksUri, where one table holds history, user
 * bookmarks and distributed bookmarks, told apart by the BOOKMARK column. The shared where-clauses
 * keep the groups apart. OWN_WHERE finds the user's row for a url, so adding a bookmark and
 * counting a visit reuse the same row. Distributed rows are only added, checked or removed all
 * together.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

import app.core.AppConfig;

/**
 * Static helpers on the bookmarks provider. User bookmarks have bookmark = 1, distributed
 * bookmarks 2000 + their index (four digits starting with '2'), history rows 0.
 */
public class Bookmarks {
    private static final int USER_BOOKMARK = 1;
    private static final int DIST_BASE = 2000;
    /**
     * LIKE '2___' matches four-character values starting with 2, that is 2000 to 2999, so
     * distributed indexes 0 to 999 are found; index 7 is stored as 2007.
     */
    private static final String DIST_WHERE = BrowserProvider.BOOKMARK + " LIKE '2___'";
    /** A row the user owns: history or a user bookmark, not a distributed one. */
    private static final String OWN_WHERE = BrowserProvider.URL + " = ? AND " + BrowserProvider.BOOKMARK + " < " + DIST_BASE;

    private static final String[] ACCEPTABLE_SCHEMES = {
            "http:", "https:", "about:", "data:", "javascript:", "file:", "content:"
    };

    public static boolean urlHasAcceptableScheme(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        for (String scheme : ACCEPTABLE_SCHEMES) {
            if (lower.startsWith(scheme)) return true;
        }
        return false;
    }

    private static byte[] toPng(Bitmap bitmap) {
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The id of the user's own row for the url (history or bookmark), or -1. */
    private static long findOwnRow(ContentResolver cr, String url) {
        try (Cursor c = cr.query(AppConfig.bookmarksUri, new String[] {BrowserProvider._ID},
                OWN_WHERE, new String[] {url}, null)) {
            // With several matching rows only the first is used, and a null cursor gives -1;
            // try-with-resources skips closing a null cursor.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /**
     * Bookmarks the url: its history row becomes a bookmark, or a new row is made. The context is
     * not needed and may be null.
     */
    public static void addBookmark(Context context, ContentResolver cr, String url, String title,
                                   Bitmap thumbnail, Bitmap favicon) {
        ContentValues values = new ContentValues();
        values.put(BrowserProvider.TITLE, title);
        values.put(BrowserProvider.BOOKMARK, USER_BOOKMARK);
        values.put(BrowserProvider.CREATED, System.currentTimeMillis());
        if (thumbnail != null) values.put(BrowserProvider.THUMBNAIL, toPng(thumbnail));
        if (favicon != null) values.put(BrowserProvider.FAVICON, toPng(favicon));
        long id = findOwnRow(cr, url);
        // An existing row keeps its url, visits and date; only the title, bookmark state, created
        // time and any given images change.
        if (id >= 0) {
            cr.update(ContentUris.withAppendedId(AppConfig.bookmarksUri, id), values, null, null);
        } else {
            values.put(BrowserProvider.URL, url);
            cr.insert(AppConfig.bookmarksUri, values);
        }
    }

    /**
     * Removes the user bookmark with this url and title. A visited one stays as history. The
     * context is not needed and may be null.
     */
    public static void removeFromBookmarks(Context context, ContentResolver cr, String url, String title) {
        String where = BrowserProvider.URL + " = ? AND " + BrowserProvider.TITLE + " = ? AND "
                + BrowserProvider.BOOKMARK + " = " + USER_BOOKMARK;
        String[] args = {url, title};
        ContentValues history = new ContentValues();
        history.put(BrowserProvider.BOOKMARK, 0);
        // Order matters: visited rows are turned back into history first, so the delete below,
        // which needs bookmark = 1, no longer matches them and removes only unvisited ones.
        cr.update(AppConfig.bookmarksUri, history, where + " AND " + BrowserProvider.VISITS + " > 0", args);
        cr.delete(AppConfig.bookmarksUri, where, args);
    }

    public static void removeAllDistBookmarks(ContentResolver cr) {
        cr.delete(AppConfig.bookmarksUri, DIST_WHERE, null);
    }

    /** Adds a distributed bookmark; the index orders the list (BrowserBookmarksDistAdapter). */
    public static void addDistBookmark(ContentResolver cr, String url, String title, int index) {
        ContentValues values = new ContentValues();
        values.put(BrowserProvider.URL, url);
        values.put(BrowserProvider.TITLE, title);
        // The index lives in BOOKMARK itself, so the row counts as a bookmark for isBookMarked but
        // never matches OWN_WHERE.
        values.put(BrowserProvider.BOOKMARK, DIST_BASE + index);
        values.put(BrowserProvider.CREATED, System.currentTimeMillis());
        cr.insert(AppConfig.bookmarksUri, values);
    }

    private static boolean exists(ContentResolver cr, String where, CharSequence url) {
        if (url == null) return false;
        try (Cursor c = cr.query(AppConfig.bookmarksUri, new String[] {BrowserProvider._ID},
                BrowserProvider.URL + " = ? AND " + where, new String[] {url.toString()}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    public static boolean isDistBookmarkUrl(ContentResolver cr, CharSequence url) {
        return exists(cr, DIST_WHERE, url);
    }

    /** A user or distributed bookmark has this url. */
    public static boolean isBookMarked(ContentResolver cr, CharSequence url) {
        // bookmark > 0 covers user bookmarks (1) and distributed ones (2000 and up), but not
        // history (0).
        return exists(cr, BrowserProvider.BOOKMARK + " > 0", url);
    }

    /**
     * What AddBookmarkPage edits: url and title, plus _id when the url is a user bookmark (its
     * stored title then replaces the given one).
     */
    public static Bundle getBookmark(ContentResolver cr, String url, String title) {
        Bundle b = new Bundle();
        b.putString(BrowserProvider.URL, url);
        b.putString(BrowserProvider.TITLE, title);
        try (Cursor c = cr.query(AppConfig.bookmarksUri, new String[] {BrowserProvider._ID, BrowserProvider.TITLE},
                OWN_WHERE + " AND " + BrowserProvider.BOOKMARK + " = " + USER_BOOKMARK, new String[] {url}, null)) {
            if (c != null && c.moveToFirst()) {
                b.putLong(BrowserProvider._ID, c.getLong(0));
                b.putString(BrowserProvider.TITLE, c.getString(1));
            }
        }
        return b;
    }

    /** Counts a visit of the url in its history row, which is made on the first visit. */
    public static void updateVisitedHistory(ContentResolver cr, String url, String title) {
        long now = System.currentTimeMillis();
        try (Cursor c = cr.query(AppConfig.bookmarksUri, new String[] {BrowserProvider._ID, BrowserProvider.VISITS},
                OWN_WHERE, new String[] {url}, null)) {
            ContentValues values = new ContentValues();
            values.put(BrowserProvider.DATE, now);
            // A null title keeps the stored one.
            if (title != null) values.put(BrowserProvider.TITLE, title);
            // OWN_WHERE also matches a user bookmark, so visits to a bookmarked page are counted
            // on the bookmark row; a distributed url gets its own history row instead.
            if (c != null && c.moveToFirst()) {
                values.put(BrowserProvider.VISITS, c.getInt(1) + 1);
                cr.update(ContentUris.withAppendedId(AppConfig.bookmarksUri, c.getLong(0)), values, null, null);
            } else {
                values.put(BrowserProvider.URL, url);
                values.put(BrowserProvider.VISITS, 1);
                values.put(BrowserProvider.CREATED, now);
                cr.insert(AppConfig.bookmarksUri, values);
            }
        }
    }

    /** Forgets the history; bookmarks stay, without their visits. */
    public static void clearHistory(ContentResolver cr) {
        // History rows go first; the update then clears visits and date on every remaining row,
        // user and distributed bookmarks alike.
        cr.delete(AppConfig.bookmarksUri, BrowserProvider.BOOKMARK + " = 0", null);
        ContentValues values = new ContentValues();
        values.put(BrowserProvider.VISITS, 0);
        values.put(BrowserProvider.DATE, 0);
        cr.update(AppConfig.bookmarksUri, values, null, null);
    }
}
