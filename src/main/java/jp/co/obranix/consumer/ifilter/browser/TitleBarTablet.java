/*
 * Tablet form of the title bar. It adds back, forward, reload, favicon and bookmark-star controls,
 * and extends the load-state changes of TitleBar. Each override calls the superclass first and
 * then swaps reload for stop, hides or shows the star, and reroutes D-pad focus between the title
 * area and the right-top button. The star listener is detached whenever the code sets its checked
 * state, so only user taps reach mListener.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import flags.FeatureFlags;

/**
 * This class represents a view that shows the url of a web site along with a lock if
 * the site is secure.
 * <p>
 * This is designed for the use of Tablet devices.
 */
public class TitleBarTablet extends TitleBar {

	private Context mContext;
	private ImageView mBackButton;
	private ImageView mForwardButton;
	private ImageView mReloadButton;
	private ImageView mFavicon;
	private CheckBox mStar;

	private Drawable mGenericFavicon;

	private CompoundButton.OnCheckedChangeListener mListener;

	/**
	 * Separate from TitleBar's private mInLoad. This copy gates only the tablet-specific layout
	 * changes in setProgress.
	 */
	private boolean mInLoad;

	public TitleBarTablet(BrowserActivity activity) {
		super(activity);
		mContext = activity;
		mFavicon = findViewById(R.id.favicon);
		mBackButton = findViewById(R.id.backward);
		mForwardButton = findViewById(R.id.forward);
		mReloadButton = findViewById(R.id.reload);
		// Phone layout already bound the stop button in TitleBar; otherwise the tablet layout's
		// stop view is bound here.
		if (!FeatureFlags.isPhoneLayout()) {
			mStopButton = findViewById(R.id.stop);
		}

		mStar = findViewById(R.id.star);

		mGenericFavicon = mContext.getResources().getDrawable(R.drawable.app_web_browser);

		// Checking the star opens the add-bookmark dialog. Unchecking is undone at once, with the
		// listener detached so setChecked does not call back into it. In restricted mode a
		// distributed bookmark then only shows a toast; in other modes the bookmark editor opens.
		mListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (mUrl == null) {
					return;
				}
				if (isChecked) {
					mBrowserActivity.showAddBookmarkDialog();
				} else {
					mStar.setOnCheckedChangeListener(null);
					mStar.setChecked(true);
					mStar.setOnCheckedChangeListener(mListener);
					if (FeatureFlags.isRestrictedMode()) {
						if (Bookmarks.isDistBookmarkUrl(mContext.getContentResolver(), mUrl.getText())) {
							Toast.makeText(mContext, R.string.bookmark_dist_not_removable, Toast.LENGTH_LONG).show();
						}
					} else { // 通常、拡張時
						editBookmark();
					}
				}
			}
		};

		mFavicon.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mForwardButton.setOnClickListener(this);
		mReloadButton.setOnClickListener(this);
		if (!FeatureFlags.isPhoneLayout()) {
			mStopButton.setOnClickListener(this);
		}
	}

	/**
	 * For a page tagged as a cancel or block page, going back requires history two entries behind
	 * the current one; any other page uses the plain one-step check.
	 */
	private boolean canGoBack(WebView view) {
		String tag = (String) view.getTag();
		if (tag != null && (tag.equals("REQUEST_CANCEL_PAGE")
				|| tag.equals(BrowserActivity.BLOCK_PAGE_TAG))) {
			return view.canGoBackOrForward(-2);
		} else {
			return view.canGoBack();
		}
	}

	@Override
	View getLeftSideButton() {
	    // Back and forward are focusable only when updateNavigation found them usable. Focus falls
	    // to reload when it is visible, that is when no load is running, and to stop otherwise.
	    if (mBackButton.isFocusable()) {
	        return mBackButton;
	    } else if (mForwardButton.isFocusable()) {
	        return mForwardButton;
	    } else if (mReloadButton.getVisibility() == VISIBLE) {
	        return mReloadButton;
	    } else {
	        return mStopButton;
	    }
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			if (!FeatureFlags.isPhoneLayout() && mBrowserActivity.canGoBack()) {
				mBrowserActivity.goBackOnePageOrQuit();
			} else if (FeatureFlags.isPhoneLayout() &&
					(canGoBack(mBrowserActivity.getTopWindow()))) {
				mBrowserActivity.goBackOnePageOrQuit();
			}
		} else if (v == mForwardButton) {
			if (mBrowserActivity.canGoForward()) {
				mBrowserActivity.goForward();
			}
		} else if (v == mReloadButton) {
			Tab tab = mBrowserActivity.getTabControl().getCurrentTab();
			// Reload does nothing when there is no current tab or when the current tab is blocked.
			if (tab == null || tab.isBlocked()) {
				return;
			}
			mBrowserActivity.reload();
		} else if (!FeatureFlags.isPhoneLayout() && v == mStopButton) {
			mBrowserActivity.stopLoading();
		} else if (v == mFavicon) {
			mBrowserActivity.showPageInfo();
		}
		// Always delegated afterward, so the title area, tabs, menu and right-top buttons handled
		// by TitleBar keep working on tablets.
		super.onClick(v);
	}

	@Override
	public void setDisplayUrl(String url, int urlType) {
		super.setDisplayUrl(url, urlType);
		if (url != null) {
			// The listener is detached while the star is synced to the new URL's bookmark state,
			// so this sync opens no dialog. A null URL leaves the star as it was.
			mStar.setOnCheckedChangeListener(null);
			mStar.setChecked(Bookmarks.isBookMarked(mBrowserActivity.getContentResolver(), url));
			mStar.setOnCheckedChangeListener(mListener);
			mStar.setClickable(true);
		}
	}

	@Override
	void setFavicon(Bitmap icon) {
		// Three stacked layers: a black base, a white layer inset 1 px and the icon inset 2 px.
		// The result is a 1 px black edge around a 1 px white ring. A null bitmap shows the
		// generic browser icon.
		Drawable[] layers = new Drawable[3];

		// 黒マスク
		layers[0] = new PaintDrawable(Color.BLACK);

		// 白枠
		layers[1] = new PaintDrawable(Color.WHITE);

		if (icon == null) {
			layers[2] = mGenericFavicon;
		} else {
			layers[2] = new BitmapDrawable(getResources(), icon);
		}

		LayerDrawable d = new LayerDrawable(layers);

		d.setLayerInset(1, 1, 1, 1, 1);
		d.setLayerInset(2, 2, 2, 2, 2);

		mFavicon.setImageDrawable(d);
	}

	// 表示準備時のレイアウト変更
	@Override
	public void initSetProgress(int newProgress) {

		// TitleBar has already set the spinner, progress bar and stop button; the tablet-specific
		// controls are adjusted below.
		super.initSetProgress(newProgress);

		// キャンセルボタン表示
		if (FeatureFlags.isExtendedMode() ||
				FeatureFlags.isRestrictedMode()) {
			mStopButton.setVisibility(View.VISIBLE);
		}

		mReloadButton.setVisibility(View.GONE);

		mStar.setVisibility(View.GONE);

		// 次のメニュー
		mRtButton.setNextFocusLeftId(R.id.title_bg);
        mTitleBg.setNextFocusRightId(R.id.right_top_button);
        if (FeatureFlags.isPhoneLayout()) {
            mRtButton.setImageDrawable(mBookmarkDrawable);
            mRtButton.setVisibility(View.VISIBLE);
        }

        mInLoad = true;
	}

	// ロード中/ロード終了時のレイアウト変更
	@Override
	public void setProgress(int newProgress) {

		// Super runs first, so the base spinner and progress bar already match newProgress before
		// the tablet controls change.
		super.setProgress(newProgress);

		if (newProgress >= mHorizontalProgress.getMax()) {

			// リロードボタン表示
			mReloadButton.setVisibility(View.VISIBLE);

			// キャンセルボタンを隠す
			if (FeatureFlags.isExtendedMode() ||
					FeatureFlags.isRestrictedMode()) {
				mStopButton.setVisibility(View.GONE);
			}

			mStar.setVisibility(View.VISIBLE);

			// 次のメニュー
            mRtButton.setNextFocusLeftId(R.id.star);
            mTitleBg.setNextFocusRightId(R.id.star);

			mInLoad = false;
		} else {

			if (!mInLoad) {
				// When detached, the loading layout is not applied and mInLoad stays false, so a
				// later call once attached applies it.
				if (getWindowToken() == null) {
					// 出ていなかったら？？
					return;
				}

				// リロードボタン隠す
				mReloadButton.setVisibility(View.GONE);

				// キャンセルボタン表示
				if (FeatureFlags.isExtendedMode() ||
						FeatureFlags.isRestrictedMode()) {
					mStopButton.setVisibility(View.VISIBLE);
				}

				mStar.setVisibility(View.GONE);

				// 次のメニュー
				mRtButton.setNextFocusLeftId(R.id.title_bg);
                mTitleBg.setNextFocusRightId(R.id.right_top_button);
	            if (FeatureFlags.isPhoneLayout()) {
	                // Ｂｏｏｋｍａｒｋ表示
	                mRtButton.setImageDrawable(mBookmarkDrawable);
	                mRtButton.setVisibility(View.VISIBLE);
	            }

				mInLoad = true;
			}
		}
	}

    /**
     * ＤＴＶコンテンツボタンの表示／非表示を設定する。
     */
    @Override
    public void updateDContentsButton() {
        super.updateDContentsButton();

        // Reads the enabled state that the superclass switch just set. The right-top button
        // background then reflects whether the DContents button is active.
        final int resId = mDContentsButton.isEnabled() ?
                R.drawable.tab_display_btn_1750_c : R.drawable.tab_display_btn_1750_n;

        mRtButton.setBackground(getResources().getDrawable(resId));
    }

	@Override
	public void updateNavigation() {
		WebView view = mBrowserActivity.getTopWindow();
		// Back and forward images and focusability are updated only when a top WebView exists.
		// Focusability is what getLeftSideButton uses to choose a focus target.
		if (view != null) {

			final Resources resources = getResources();
			boolean isCanGoBack = mBrowserActivity.canGoBack();

			Drawable backDrawable = resources.getDrawable(isCanGoBack
					? R.drawable.toolbar_ic_previous_holo_dark
					: R.drawable.toolbar_ic_previous_disable_holo_dark);

			mBackButton.setImageDrawable(backDrawable);
			mBackButton.setFocusable(isCanGoBack);

			boolean isCanGoForward = mBrowserActivity.canGoForward();

			Drawable forwardDrawable = resources.getDrawable(isCanGoForward
					? R.drawable.toolbar_ic_next_holo_dark
					: R.drawable.toolbar_ic_next_disable_holo_dark);

			mForwardButton.setImageDrawable(forwardDrawable);

			mForwardButton.setFocusable(isCanGoForward);
		}

		if (FeatureFlags.isRestrictedMode()) {
			boolean isBookMarkEnabled = AppUtil.isBookmarkEnabled();
			// setEnabled is called only when the bookmark setting differs from the star's current
			// state.
			if (isBookMarkEnabled != mStar.isEnabled()) {
				mStar.setEnabled(isBookMarkEnabled);
			}
		}
	}

	@Override
	public void updateStar() {
		mStar.setOnCheckedChangeListener(null);
		// Re-syncs the star against the full original URL without firing the listener.
		mStar.setChecked(Bookmarks.isBookMarked(mBrowserActivity.getContentResolver(), mUrl.getText()));
		mStar.setOnCheckedChangeListener(mListener);
	}

	private void editBookmark() {
		// Loads any existing bookmark for the full URL into a bundle and opens AddBookmarkPage for
		// a result under REQUEST_ADD_BOOKMARK.
		Bundle b = Bookmarks.getBookmark(mBrowserActivity.getContentResolver(), mUrl.getText().toString(), null);
		Intent i = new Intent(mBrowserActivity, AddBookmarkPage.class);
		i.putExtra(AddBookmarkPage.EXTRA_BOOKMARK, b);
		mBrowserActivity.startActivityForResult(i, BrowserActivity.REQUEST_ADD_BOOKMARK);
	}
}
