/*
 * Edits a bookmark on a screen built in code. onCreate() reads the bundle into mId, mOrgUrl and
 * mOrgTitle, fills the title and url fields, and adds OK and cancel buttons, plus remove for an
 * existing bookmark. save() either updates the row with mId or adds a new bookmark through
 * Bookmarks.addBookmark. Save and remove end the screen with RESULT_OK, while cancel leaves the
 * default canceled result.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.AppConfig;
import jp.co.obranix.consumer.ifilter.R;

/**
 * Adds or edits a user bookmark. The "bookmark" extra (Bookmarks.getBookmark) gives url and title,
 * and _id when the page is already bookmarked; then the bookmark can also be removed. Ends with
 * RESULT_OK when something changed.
 */
public class AddBookmarkPage extends WrapActivity {
    static final String EXTRA_BOOKMARK = "bookmark";

    WrapEditText mTitle;
    WrapEditText mUrl;
    /**
     * -1 means the page is not yet a user bookmark; only 0 and above show the remove button and
     * make save() update in place.
     */
    private long mId = -1;
    private String mOrgUrl;
    private String mOrgTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getBundleExtra(EXTRA_BOOKMARK);
        if (b != null) {
            // A bundle without _id leaves mId at -1.
            mId = b.getLong(BrowserProvider._ID, -1);
            mOrgUrl = b.getString(BrowserProvider.URL);
            mOrgTitle = b.getString(BrowserProvider.TITLE);
        }
        setTitle(R.string.browser_add_bookmark);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        mTitle = addField(root, R.string.bookmark_title, mOrgTitle);
        mUrl = addField(root, R.string.bookmark_url, mOrgUrl);
        // The URI input type brings up the keyboard for web addresses; addField already makes the
        // field single-line.
        mUrl.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        addButton(buttons, android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (mId >= 0) {
            addButton(buttons, R.string.bookmark_remove, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the url and title the page opened with, not by the edited field
                    // values.
                    Bookmarks.removeFromBookmarks(AddBookmarkPage.this, getContentResolver(), mOrgUrl, mOrgTitle);
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        root.addView(buttons);
        setContentView(root);
    }

    private WrapEditText addField(LinearLayout root, int label, String text) {
        TextView view = new TextView(this);
        view.setText(label);
        root.addView(view);
        WrapEditText edit = new WrapEditText(this);
        edit.setSingleLine(true);
        edit.setText(text);
        root.addView(edit);
        return edit;
    }

    private void addButton(LinearLayout row, int text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        row.addView(button);
    }

    /** An empty address saves nothing. */
    void save() {
        String url = mUrl.getText().toString().trim();
        // A blank or whitespace-only address returns without finishing, so the screen stays open;
        // the title is kept as typed, not trimmed.
        if (url.isEmpty()) return;
        String title = mTitle.getText().toString();
        if (mId >= 0) {
            ContentValues values = new ContentValues();
            values.put(BrowserProvider.URL, url);
            values.put(BrowserProvider.TITLE, title);
            // Updates by id, so a changed url replaces the address of the same row.
            getContentResolver().update(ContentUris.withAppendedId(AppConfig.bookmarksUri, mId), values, null, null);
        } else {
            // addBookmark turns an existing history row for the url into a bookmark, or inserts a
            // new row.
            Bookmarks.addBookmark(this, getContentResolver(), url, title, null, null);
        }
        setResult(RESULT_OK);
        finish();
    }
}
