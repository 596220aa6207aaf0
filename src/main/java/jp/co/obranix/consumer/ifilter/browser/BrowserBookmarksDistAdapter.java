/*
 * Shows bookmark rows from a content provider cursor as list items, each with a title and a
 * screenshot thumbnail. The query keeps only rows whose bookmark value is four characters starting
 * with 2, sorted by bookmark. The adapter holds one cursor and caches its row count; every
 * accessor moves that cursor to the requested position before reading a column. A content change
 * re-runs the query through refreshList, while cursor invalidation clears mDataValid so getCount
 * reports zero until the cursor reports a change again.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppConfig;
import jp.co.obranix.consumer.ifilter.R;

class BrowserBookmarksDistAdapter extends BaseAdapter
{
	private static final String TAG = "BrowserBookmarksDistAdapter";
	private BrowserBookmarksPage mBookmarksPage;
	private Cursor mCursor;
	/**
	 * Row count cached from the current cursor; the position checks use it rather than asking the
	 * cursor each time.
	 */
	private int mCount;
	/**
	 * When false, getCount returns 0 and getView throws.
	 */
	private boolean mDataValid;

	public BrowserBookmarksDistAdapter(BrowserBookmarksPage bookmarksPage)
	{
		mBookmarksPage = bookmarksPage;
		query();
		mDataValid = true;
		notifyDataSetChanged();
		// The count is taken only after query has produced the cursor.
		mCount = mCursor.getCount();
	}

	/**
	 * Returns null for out-of-range positions or a null blob. With lowQuality set, decodes as
	 * RGB_565, which uses 2 bytes per pixel instead of the default 4, at the cost of alpha.
	 */
	private Bitmap getBitmap(int column, int position, boolean lowQuality)
	{
		if ((position < 0) || (position >= mCount))
				return null;
		this.mCursor.moveToPosition(position);
		byte[] blob = this.mCursor.getBlob(column);
		if (blob == null)
			return null;
		if (lowQuality)
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory
				.decodeByteArray(blob, 0, blob.length, options);
		}
		return BitmapFactory.decodeByteArray(blob, 0, blob.length);
	}

	private String getString(int column, int position)
	{
		// Unlike getBitmap, an out-of-range position yields an empty string rather than null.
		if ((position < 0) || (position >= this.mCount))
			return "";
		this.mCursor.moveToPosition(position);
		return this.mCursor.getString(column);
	}

	private void query()
	{
		// Closes the previous cursor before the new query replaces it.
		close();
		this.mCursor = this.mBookmarksPage.getContentResolver().query(
			AppConfig.bookmarksUri,
			BrowserFunc.HISTORY_PROJECTION,
			"bookmark LIKE '2___'", null,
			"bookmark ASC");
		// Each new cursor gets its own pair of observers, so content changes and invalidation keep
		// reaching this adapter after every requery.
		this.mCursor.registerContentObserver(new ChangeObserver());
		this.mCursor.registerDataSetObserver(new MyDataSetObserver());
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	void close()
	{
		if (this.mCursor == null)
			return;
		this.mCursor.close();
	}

	public int getCount()
	{
		if (this.mDataValid)
			return this.mCount;
		return 0;
	}

	public Bitmap getFavicon(int position)
	{
		// Column indexes refer to BrowserFunc.HISTORY_PROJECTION: 1 is the URL, 5 the title, 6 the
		// favicon, 7 the screenshot and 8 the touch icon.
		return getBitmap(6, position, false);
	}

	public Object getItem(int position)
	{
		return null;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public Bitmap getScreenshot(int position)
	{
		return getBitmap(7, position, true);
	}

	public String getTitle(int position)
	{
		return getString(5, position);
	}

	public Bitmap getTouchIcon(int position)
	{
		return getBitmap(8, position, false);
	}

	public String getUrl(int position)
	{
		return getString(1, position);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (!this.mDataValid)
			throw new IllegalStateException("this should only be called when the cursor is valid");
		if ((position < 0) || (position >= this.mCount))
			throw new AssertionError(
				"BrowserBookmarksAdapter tried to get a view out of range");
		Holder holder = new Holder();
		// A fresh layout is inflated whenever convertView is null, an AddNewBookmark or a
		// BookmarkItem, because only views inflated here carry a Holder tag. Any other recycled
		// view is reused through its tag.
		if ((convertView == null) || (convertView instanceof AddNewBookmark) || (convertView instanceof BookmarkItem)){
			convertView = LayoutInflater.from(this.mBookmarksPage).inflate(R.layout.view_dist_item, null);
			holder.thumb = convertView.findViewById(R.id.thumb);
			holder.label = convertView.findViewById(R.id.label);
			convertView.setTag(holder);
		}
		else
		{
			holder = (Holder)convertView.getTag();
		}
		this.mCursor.moveToPosition(position);
		holder.label.setText(this.mCursor.getString(5));
		Bitmap bitmap = getScreenshot(position);
		// Falls back to the bundled thumbnail when the row has no screenshot.
		if (bitmap == null)
			holder.thumb.setImageResource(R.drawable.ifilter_bookmarks_db_thumb);
		else
			holder.thumb.setImageBitmap(bitmap);
		return convertView;
	}

	public boolean isEnabled(int position)
	{
		return true;
	}

	/**
	 * Does no bounds check, so the position must already be within the current count.
	 */
	void populateBookmarkItem(BookmarkItem item, int position)
	{
		this.mCursor.moveToPosition(position);
		item.setUrl(this.mCursor.getString(1));
		item.setName(this.mCursor.getString(5));
		byte[] blob = this.mCursor.getBlob(6);
		if (blob != null) {
			Bitmap favicon = BitmapFactory
				.decodeByteArray(blob, 0, blob.length);
			item.setFavicon(favicon);
		} else {
			item.setFavicon(null);
		}
	}

	public void refreshList()
	{
		query();
		// Closing the old cursor invalidated the data; the new cursor is valid.
		this.mDataValid = true;
		// Recounting is needed because the new cursor may have a different number of rows.
		this.mCount = this.mCursor.getCount();
		notifyDataSetChanged();
	}

	private class ChangeObserver extends ContentObserver
	{
		public ChangeObserver()
		{
			// Uses a handler on the main looper so onChange, and therefore the requery and the
			// list notification, run on the UI thread.
			super(new Handler(Looper.getMainLooper()));
		}

		public boolean deliverSelfNotifications()
		{
			return true;
		}

		public void onChange(boolean selfChange)
		{
			BrowserBookmarksDistAdapter.this.refreshList();
		}
	}

	private class Holder
	{
		TextView label;
		ImageView thumb;
        View holder;
	}

	private class MyDataSetObserver extends DataSetObserver
	{
		private MyDataSetObserver()
		{
		}

		public void onChanged()
		{
			BrowserBookmarksDistAdapter.this.mDataValid = true;
			BrowserBookmarksDistAdapter.this.notifyDataSetChanged();
		}

		public void onInvalidated()
		{
			// Marks the data invalid so getCount drops to 0 and the attached list stops drawing
			// rows from this cursor.
			BrowserBookmarksDistAdapter.this.mDataValid = false;
			BrowserBookmarksDistAdapter.this.notifyDataSetInvalidated();
		}
	}
}
