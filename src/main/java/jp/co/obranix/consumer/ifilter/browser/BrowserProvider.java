/*
 * Stores bookmarks, history and searches in two tables of one SQLite database and serves them as a
 * content provider. Every call matches the URI to one of four codes, and table() maps that code to
 * a table name or throws. For a row URI, selection() and selectionArgs() put the numeric id in
 * front of the caller's filter as the first bound parameter. Writes notify observers of the URI
 * only when a row changed. query registers that URI on the returned cursor so those notifications
 * reach readers such as the bookmarks list.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import app.core.AppConfig;

/**
 * The browser's bookmarks and history (AppConfig.bookmarksUri) and its searches
 * (AppConfig.searchesUri), kept in SQLite. A row of bookmarks is history when bookmark is 0, a
 * user bookmark when it is 1, and a distributed bookmark when it is 2000 + its index.
 */
public class BrowserProvider extends ContentProvider {
    /**
     * Column names shared with BrowserFunc and the readers; both tables use _id and date.
     */
    public static final String _ID = "_id";
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String VISITS = "visits";
    public static final String DATE = "date";
    public static final String CREATED = "created";
    public static final String BOOKMARK = "bookmark";
    public static final String FAVICON = "favicon";
    public static final String THUMBNAIL = "thumbnail";
    public static final String TOUCH_ICON = "touch_icon";
    public static final String SEARCH = "search";

    private static final String TABLE_BOOKMARKS = "bookmarks";
    private static final String TABLE_SEARCHES = "searches";

    /**
     * Match codes; UriMatcher gives NO_MATCH for any other URI, and table() rejects it.
     */
    private static final int BOOKMARKS = 1;
    private static final int BOOKMARKS_ID = 2;
    private static final int SEARCHES = 3;
    private static final int SEARCHES_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The searches paths are registered under the bookmarks authority, so searches URIs match
        // only when they use that same authority.
        String authority = AppConfig.bookmarksUri.getAuthority();
        MATCHER.addURI(authority, "bookmarks", BOOKMARKS);
        // "#" matches only a numeric last segment, so bookmarks/abc gives NO_MATCH.
        MATCHER.addURI(authority, "bookmarks/#", BOOKMARKS_ID);
        MATCHER.addURI(authority, "searches", SEARCHES);
        MATCHER.addURI(authority, "searches/#", SEARCHES_ID);
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Schema version 1; onCreate builds both tables the first time the file is opened.
            super(context, "browser.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only url is required. visits, date, created and bookmark default to 0, so a row
            // inserted with just a url is a history entry.
            db.execSQL("CREATE TABLE " + TABLE_BOOKMARKS + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + TITLE + " TEXT,"
                    + URL + " TEXT NOT NULL,"
                    + VISITS + " INTEGER NOT NULL DEFAULT 0,"
                    + DATE + " INTEGER NOT NULL DEFAULT 0,"
                    + CREATED + " INTEGER NOT NULL DEFAULT 0,"
                    + BOOKMARK + " INTEGER NOT NULL DEFAULT 0,"
                    + FAVICON + " BLOB,"
                    + THUMBNAIL + " BLOB,"
                    + TOUCH_ICON + " BLOB)");
            db.execSQL("CREATE TABLE " + TABLE_SEARCHES + " ("
                    + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SEARCH + " TEXT,"
                    + DATE + " INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DbHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper opens the database only on the first getReadableDatabase or
        // getWritableDatabase call, not here.
        mHelper = new DbHelper(getContext());
        return true;
    }

    private static String table(int match) {
        switch (match) {
            case BOOKMARKS:
            case BOOKMARKS_ID:
                return TABLE_BOOKMARKS;
            case SEARCHES:
            case SEARCHES_ID:
                return TABLE_SEARCHES;
            default:
                // query, getType, delete and update all pass through here, so an unknown URI fails
                // before any database work.
                throw new IllegalArgumentException("Unknown URI");
        }
    }

    /** For a row URI, the id joins the caller's selection as a parameter. */
    private static String selection(int match, String selection) {
        if (match != BOOKMARKS_ID && match != SEARCHES_ID) return selection;
        // Example: bookmarks/7 with selection "title = ?" gives "_id = ? AND (title = ?)". The
        // parentheses keep an OR in the caller's selection from widening past the id.
        return selection == null || selection.isEmpty() ? _ID + " = ?" : _ID + " = ? AND (" + selection + ")";
    }

    private static String[] selectionArgs(int match, Uri uri, String[] args) {
        if (match != BOOKMARKS_ID && match != SEARCHES_ID) return args;
        // Null caller arguments count as none, so the id is the only argument.
        int n = args == null ? 0 : args.length;
        String[] all = new String[n + 1];
        // The id goes first to line up with the leading "_id = ?"; for bookmarks/7 with args ["x"]
        // the result is ["7", "x"].
        all[0] = Long.toString(ContentUris.parseId(uri));
        if (n > 0) System.arraycopy(args, 0, all, 1, n);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        // No grouping or having; the sort order is passed through unchanged.
        Cursor c = mHelper.getReadableDatabase().query(table(match), projection,
                selection(match, selection), selectionArgs(match, uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        // Table URIs get the dir type and row URIs the item type, e.g.
        // vnd.android.cursor.item/bookmarks.
        String type = match == BOOKMARKS || match == SEARCHES ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/";
        return type + table(match);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // Inserts go only to table URIs; the new id comes from AUTOINCREMENT, not from the URI.
        if (match != BOOKMARKS && match != SEARCHES) throw new IllegalArgumentException("Unknown URI");
        long id = mHelper.getWritableDatabase().insert(table(match), null, values);
        // SQLiteDatabase.insert returns -1 on failure; that case returns null and sends no
        // notification.
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = mHelper.getWritableDatabase().delete(table(match),
                selection(match, selection), selectionArgs(match, uri, selectionArgs));
        // A delete that matches nothing sends no notification.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count = mHelper.getWritableDatabase().update(table(match), values,
                selection(match, selection), selectionArgs(match, uri, selectionArgs));
        // Same rule as delete: observers hear of an update only when a row changed.
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
