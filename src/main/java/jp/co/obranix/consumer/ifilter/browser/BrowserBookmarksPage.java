/*
 * Shows two stacked lists in one vertical layout and hands the url the user taps back to the
 * calling activity. The top list comes from BrowserBookmarksDistAdapter and is added only when it
 * has rows. The bottom list reads rows from the provider through a cursor that
 * UserBookmarksAdapter owns. Tapping its first row starts AddBookmarkPage for the caller's url and
 * title, and a successful result queries again so the new row appears. onDestroy closes both
 * adapters.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.core.AppConfig;
import jp.co.obranix.consumer.ifilter.R;

/**
 * The bookmarks to open: the distributed ones (BrowserBookmarksDistAdapter) above the user's own,
 * whose first row adds the current page. The chosen url goes back as the "url" extra with the
 * caller's "new_tab" flag.
 */
public class BrowserBookmarksPage extends WrapActivity {
    /**
     * Read from the starting intent as the current page to bookmark, and written into the result
     * as the chosen url.
     */
    static final String EXTRA_URL = "url";
    static final String EXTRA_TITLE = "title";
    static final String EXTRA_NEW_TAB = "new_tab";
    /**
     * Matched in onActivityResult so that only a finished add refreshes the list.
     */
    private static final int REQUEST_ADD = 1;

    BrowserBookmarksDistAdapter mDistAdapter;
    UserBookmarksAdapter mUserAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_bar_bookmark);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mDistAdapter = new BrowserBookmarksDistAdapter(this);
        ListView dist = new ListView(this);
        dist.setAdapter(mDistAdapter);
        dist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                open(mDistAdapter.getUrl(position));
            }
        });
        // With height 0 and weight 1 on both lists they split the height equally; when the top
        // list is empty it is never added, so the bottom list takes the whole height.
        if (mDistAdapter.getCount() > 0) {
            root.addView(dist, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }

        mUserAdapter = new UserBookmarksAdapter();
        ListView own = new ListView(this);
        own.setAdapter(mUserAdapter);
        own.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the add row, whose getItem is null, so it must not reach open.
                if (position == 0) {
                    Intent i = new Intent(BrowserBookmarksPage.this, AddBookmarkPage.class);
                    // getStringExtra gives null for a url or title the caller did not pass.
                    i.putExtra(AddBookmarkPage.EXTRA_BOOKMARK, Bookmarks.getBookmark(getContentResolver(),
                            getIntent().getStringExtra(EXTRA_URL), getIntent().getStringExtra(EXTRA_TITLE)));
                    startActivityForResult(i, REQUEST_ADD);
                } else {
                    open((String) mUserAdapter.getItem(position));
                }
            }
        });
        root.addView(own, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled add leaves the cursor and list as they were.
        if (requestCode == REQUEST_ADD && resultCode == RESULT_OK) {
            mUserAdapter.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        // The adapters close their resources before the activity is torn down.
        mDistAdapter.close();
        mUserAdapter.close();
        super.onDestroy();
    }

    private void open(String url) {
        // The new_tab flag is echoed from the starting intent, false when absent, so the caller
        // learns where to open the url.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_NEW_TAB, getIntent().getBooleanExtra(EXTRA_NEW_TAB, false)));
        finish();
    }

    /** Row 0 is AddNewBookmark, then the user bookmarks, newest first. getItem gives the url. */
    class UserBookmarksAdapter extends BaseAdapter {
        /**
         * Replaced by every refresh; it stays null only if the provider query returns null.
         */
        private Cursor mCursor;

        UserBookmarksAdapter() {
            refresh();
        }

        void refresh() {
            // The old cursor is closed before the field is overwritten, so each refresh leaves
            // only one cursor open.
            close();
            // bookmark = 1 keeps only user bookmarks, leaving out history (0) and distributed rows
            // (2000 and up). Columns follow HISTORY_PROJECTION, newest created first.
            mCursor = getContentResolver().query(AppConfig.bookmarksUri, BrowserFunc.HISTORY_PROJECTION,
                    BrowserProvider.BOOKMARK + " = 1", null, BrowserProvider.CREATED + " DESC");
            notifyDataSetChanged();
        }

        void close() {
            if (mCursor != null) mCursor.close();
        }

        @Override
        public int getCount() {
            // The add row is always counted, so an empty or null cursor still gives one row.
            return 1 + (mCursor == null ? 0 : mCursor.getCount());
        }

        @Override
        public Object getItem(int position) {
            if (position == 0) return null;
            // List positions are one ahead of cursor rows because of the add row; position 3 reads
            // cursor row 2.
            mCursor.moveToPosition(position - 1);
            return mCursor.getString(1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled add row from being handed back for a bookmark row,
            // and the reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return convertView instanceof AddNewBookmark ? convertView : new AddNewBookmark(BrowserBookmarksPage.this);
            }
            BookmarkItem item = convertView instanceof BookmarkItem ? (BookmarkItem) convertView
                    : new BookmarkItem(BrowserBookmarksPage.this);
            // Same one-row shift as getItem; indices 1, 5 and 6 are url, title and favicon in
            // HISTORY_PROJECTION.
            mCursor.moveToPosition(position - 1);
            item.setUrl(mCursor.getString(1));
            item.setName(mCursor.getString(5));
            byte[] favicon = mCursor.getBlob(6);
            // A row without a favicon blob shows no icon.
            item.setFavicon(favicon == null ? null : BitmapFactory.decodeByteArray(favicon, 0, favicon.length));
            return item;
        }
    }
}
