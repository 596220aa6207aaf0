/*
 * Builds the phone browser's top bar and switches it between idle and loading states. getInstance
 * picks this bar or the tablet subclass from the screen width. The constructor inflates the layout
 * and wires click, long-click and key handlers to itself. BrowserActivity then drives it:
 * setDisplayUrl shows the page address, and initSetProgress and setProgress swap the spinner,
 * progress bar and stop button on or off. mInLoad records whether the loading look is on, so
 * setProgress applies it only once per load.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import flags.FeatureFlags;

import org.xml.sax.XMLReader;

/**
 * This class represents a view that shows the url of a web site along with
 * a lock if the site is secure.
 */
public class TitleBar extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener, View.OnKeyListener {

    /**
     * URL display types passed to setDisplayUrl and UrlTextView.setText; any value other than
     * URL_TYPE_NORMAL is rendered with the coloured https prefix.
     */
    static final int URL_TYPE_NORMAL   = 0;
    static final int URL_TYPE_SECURE   = 1;
    static final int URL_TYPE_UNSECURE = 2;

	protected BrowserActivity mBrowserActivity;

	private boolean mInLoad;

	protected UrlTextView mUrl;
	protected View mTitleBg;
	private ImageView mLockIcon;
	protected ImageView mStopButton;
	protected ImageView mDContentsButton;
	protected ImageView mRtButton;
	protected ImageView mTabsButton;
    protected ImageView mMenuButton;

    private Drawable mCircularProgress;

    private int mIconDimension;
    private int mLeftMargin, mRightMargin;

    protected ProgressBar mHorizontalProgress;

    protected Drawable mBookmarkDrawable;
    private Drawable mNormalBackground;

    /**
     * Returns the tablet subclass only when the device is tablet-capable and the current
     * configuration is at least 600dp wide; a tablet-capable device narrower than that gets the
     * phone bar.
     */
    static public TitleBar getInstance(BrowserActivity activity) {

        if (DeviceInfo.isTabletCapable(activity)
                && (activity.getResources().getConfiguration().screenWidthDp >= 600)) {

            return new TitleBarTablet(activity);

        } else {

            return new TitleBar(activity);

        }
    }

	public TitleBar(BrowserActivity activity) {
		super(activity, null);
		LayoutInflater inflater = LayoutInflater.from(activity);

		// The check works inside the superclass constructor because the runtime class is already
		// the subclass, so the tablet layout is inflated before TitleBarTablet looks up its extra
		// views.
		int resource = R.layout.title_bar;
		if (this instanceof TitleBarTablet) {
			resource = R.layout.title_bar_tablet;
		}
		inflater.inflate(resource, this);
		mBrowserActivity = activity;
		mUrl = findViewById(R.id.url);
		mUrl.setCompoundDrawablePadding(5);
		mTitleBg = findViewById(R.id.title_bg);
		mLockIcon = findViewById(R.id.lock_icon);
		// The stop button is bound here only for phone layout and the DContents button only in
		// restricted mode; in the other cases these fields stay null at this point.
		if (FeatureFlags.isPhoneLayout()) {
			mStopButton = findViewById(R.id.stop);
		}
		if (FeatureFlags.isRestrictedMode()) {
			mDContentsButton = findViewById(R.id.dtvcontens);
		}
	    mRtButton = findViewById(R.id.right_top_button);
        mTabsButton = findViewById(R.id.tabs);
		mMenuButton = findViewById(R.id.menu);

		Resources resources = activity.getResources();
		mCircularProgress = resources.getDrawable(R.drawable.spinner_white_16);

	    DisplayMetrics metrics = resources.getDisplayMetrics();
        // Margins are converted from dp to pixels; at a density of 2.0 the 8, 6 and 20 dp values
        // give 16, 12 and 40 px.
        mLeftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
        mRightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, metrics);
		mIconDimension = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        // The spinner needs explicit bounds because setCompoundDrawables uses the drawable's own
        // bounds rather than measuring it.
        mCircularProgress.setBounds(0, 0, mIconDimension, mIconDimension);

		mHorizontalProgress = findViewById(R.id.progress);
		if (FeatureFlags.isPhoneLayout()) {
		    mBookmarkDrawable = mRtButton.getDrawable();
		}
		// Kept so setProgress can restore this background when a load finishes.
		mNormalBackground = mTitleBg.getBackground();

		if (FeatureFlags.isPhoneLayout()) {
			mStopButton.setOnClickListener(this);
		}
		if (FeatureFlags.isRestrictedMode()) {
			mDContentsButton.setOnClickListener(this);
		}
		mRtButton.setOnClickListener(this);
		mRtButton.setOnLongClickListener(this);
        mTitleBg.setOnClickListener(this);
		mTitleBg.setOnKeyListener(this);
		mTitleBg.setOnLongClickListener(this);
		mTabsButton.setOnClickListener(this);
		mTabsButton.setOnLongClickListener(this);
		mMenuButton.setOnClickListener(this);

		// Limited devices get a smaller URL bar that cannot be tapped or long-pressed, and lose
		// the side buttons. The background is read again so the end of a load restores the
		// small-bar drawable and not the default one.
		if (DeviceInfo.isLimitedDevice()) {
		    mTitleBg.setBackgroundResource(R.drawable.url_bar_for_small);
		    mTitleBg.setFocusable(false);
		    mTitleBg.setClickable(false);
		    mTitleBg.setLongClickable(false);
		    mNormalBackground = mTitleBg.getBackground();
		    // Not bound here outside phone layout, where both layouts keep it gone.
		    if (mStopButton != null) {
		        mStopButton.setVisibility(GONE);
		    }
		    mRtButton.setVisibility(GONE);
		    mTabsButton.setVisibility(GONE);
		    mMenuButton.setVisibility(GONE);
		}
	}

	View getLeftSideButton() {
	    return mTitleBg;
	}

	View getRightSideButton() {
	    // When the menu button is gone, the tabs button becomes the rightmost focus target.
	    return (mMenuButton.getVisibility() != GONE) ? mMenuButton : mTabsButton;
	}

    /**
     * Switches to the loading look without the attached-window check that setProgress makes, and
     * marks the bar as loading so later setProgress calls below the maximum leave the layout
     * alone.
     */
    public void initSetProgress(int newProgress) {
    	mHorizontalProgress.setProgress(newProgress);
        mUrl.setCompoundDrawables(null, null, mCircularProgress, null);
        // The cast fails only if the spinner resource is not animatable; the failure is logged and
        // the bar still shows the static drawable.
        try {
            ((Animatable)mCircularProgress).start();
        } catch (ClassCastException e) {
            Log.e("TitleBar", "setProgress", e);
        }
        mHorizontalProgress.setVisibility(View.VISIBLE);
        mTitleBg.setPadding(mLeftMargin, 0, mRightMargin, 0);

        // enable stop button
        if (FeatureFlags.isPhoneLayout() && !DeviceInfo.isLimitedDevice()) {
            mRtButton.setVisibility(View.GONE);
            mStopButton.setVisibility(View.VISIBLE);
        }
        mInLoad = true;
    }

    protected boolean isUrlEditEnabled() {
        // Editing is refused only when all three settings match: ARID is non-empty, AUTH_STATUS
        // equals 2 and the URL-edit setting is 0. Any other combination allows editing.
        if ((ConfigStore.instance.getString("ARID").length() > 0)
                &&  (ConfigStore.instance.getInt("AUTH_STATUS") == 2)
                &&  (ConfigStore.instance.getInt(CommonSettings.urlEditEnableKey) == 0)) {
            return false;
        } else {
            return true;
        }
    }

	@Override
    public boolean onKey(final View v, int keyCode, KeyEvent event) {
        // A letter key pressed while the title has focus opens the URL editor seeded with that
        // character. getUnicodeChar applies the event's meta state, so Shift+A seeds "A". Other
        // keys return false and keep their default handling, such as D-pad focus moves.
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            // start editing with the typed character
            mBrowserActivity.editUrl("" + (char) event.getUnicodeChar());
            return true;
        }
        return false;
    }

	@Override
	public void onClick(View v) {
		if (v == mTitleBg) {
            // Outside restricted mode a tap always opens the editor; in restricted mode it opens
            // only when isUrlEditEnabled allows it.
            if ((!FeatureFlags.isRestrictedMode()) || isUrlEditEnabled()) {
                mBrowserActivity.editUrl();
            }
            if (FeatureFlags.isRestrictedMode()) {
                // Clears the pressed highlight, since a refused tap would otherwise leave the bar
                // looking pressed.
                mTitleBg.setPressed(false);
            }
		} else if (v == mTabsButton) {
            mBrowserActivity.showActiveTabs();
        } else if (v == mRtButton) {
            // Bookmarks/Historyリストを表示する
            mBrowserActivity.bookmarksOrHistoryPicker(false);
        } else if (v == mMenuButton) {
            // メインメニューを表示する
            mBrowserActivity.openPopupMenu();
        } else if (v == mStopButton) {
            // ページロードを中断する
            mBrowserActivity.stopLoading();
        }
        // Kept outside the else-if chain. The field is null unless restricted mode bound it, and a
        // real view is never null, so this branch can only fire in restricted mode.
        if(v == mDContentsButton) {
            // D-contentsリンクをクリックする
            mBrowserActivity.loginToDContentsPage();
        }
	}

	@Override
	public boolean onLongClick(View v) {
		if (v == mTitleBg) {
            if (FeatureFlags.isRestrictedMode() && AppUtil.isClipboardEnabled()) {
                // D-Contentsモード、且つ制限なし対象ではコピーしない
            } else {
                // mUrl.getText returns the full original URL, scheme included, not the shortened
                // text on screen.
                AppUtil.copyToClipboard(mBrowserActivity, mUrl.getText());
                Toast.makeText(mBrowserActivity, R.string.url_copied, Toast.LENGTH_SHORT).show();
            }
        } else if (v == mRtButton) {
            // Bookmarks/Historyリストを表示する（新しいタブで開く）
            mBrowserActivity.bookmarksOrHistoryPicker(true);
        } else if (v == mTabsButton && mBrowserActivity.getTabControl().getTabCount() < BrowserActivity.MAX_TABS) {
            // create a new tab
            // タブ数制限チェックだけは行う
			mBrowserActivity.openTabToHomePage();
        }
        // Every long press is reported as consumed, even when no branch acted, for example the
        // tabs button at MAX_TABS.
        return true;
    }

	/**
	 * Text view that shows a shortened URL but returns the full original URL from getText, so
	 * callers copying or bookmarking get the real address.
	 */
	public static class UrlTextView extends AppCompatTextView {

		private static final String HTTPS_FORMAT =
			"<font color=\"#008000\">https</font><font color=\"#c0c0c0\">://</font>%s";
		private static final String HTTPS_ERR_FORMAT =
			"<s><font color=\"#FF0000\">https</font></s><font color=\"#c0c0c0\">://</font>%s";

		private static final int HTTPS_LENGTH = 8;
		private static final int HTTP_LENGTH  = 7;

		private String mOrgUrl;
		private int mUrlType;

		public UrlTextView(Context context, AttributeSet attr) {
			super(context, attr);
		}

		/**
		 * Removes a trailing slash only when the first '/' is the last character: "example.com/"
		 * becomes "example.com", while "example.com/a/" is left unchanged.
		 */
		private String stripSlash(String url) {
			return url.length() > 0 && url.indexOf('/') == url.length() - 1 ?
				url.substring(0, url.length() - 1) : url;
		}

		@Override
		public String getText() {
			return (mOrgUrl != null) ? mOrgUrl : "";
		}

		public void setText(String text, int urlType) {

			// skip when neither the url nor its type changed
			if ((mUrlType != urlType) || (mOrgUrl == null) || (!mOrgUrl.equals(text))) {
				mOrgUrl = text;
			} else {
				return;
			}
			mUrlType = urlType;

			if (mUrlType == URL_TYPE_NORMAL) {
				if (URLUtil.isHttpUrl(text)) {
					super.setText(stripSlash(text.substring(HTTP_LENGTH)));
				} else {
					super.setText(text);
				}
			} else {
		        String line = stripSlash(text.substring(HTTPS_LENGTH));
		        String format = ((mUrlType == URL_TYPE_SECURE) ? HTTPS_FORMAT : HTTPS_ERR_FORMAT);
		        // The custom tag handler is passed so the <s> element in HTTPS_ERR_FORMAT becomes
		        // a strikethrough span.
		        super.setText(Html.fromHtml(String.format(format, line), null, new StrikeThroughHandler()));
			}
		}

		// Strike-through tag handler
		public class StrikeThroughHandler implements Html.TagHandler {
			@Override
			public void handleTag(final boolean opening, final String tag,
					final Editable output, final XMLReader xmlReader) {
				// Html.fromHtml hands this handler tags it does not render itself; anything other
				// than <s> is ignored.
				if (!tag.equalsIgnoreCase("s"))
					return;

				final int len = output.length();
				if (opening) {
					// The opening tag leaves a zero-length marker span at the current end of the
					// text. The closing tag finds that marker, removes it and adds a real
					// strikethrough from the marker to the current end. No span is added when
					// nothing was written in between.
					output.setSpan(new StrikethroughSpan(), len, len,
							Spanned.SPAN_MARK_MARK);
				} else {
					final Object mark = getLast(output, StrikethroughSpan.class);
					final int where = output.getSpanStart(mark);
					output.removeSpan(mark);
					if (where != len) {
						output.setSpan(new StrikethroughSpan(), where, len,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			/**
			 * Finds the marker by its SPAN_MARK_MARK flag, which only the opening branch sets.
			 * Returns null when no marker is present.
			 */
			private Object getLast(final Editable text, final Class kind) {
				final int len = text.length();
				final Object[] spans = text.getSpans(0, len, kind);
				for (int i = 0; i < spans.length; i++) {
					if (text.getSpanFlags(spans[i]) == Spanned.SPAN_MARK_MARK) {
						return spans[i];
					}
				}
				return null;
			}
		}
	}

	/**
	 * Empty hooks on the phone bar; TitleBarTablet overrides updateStar, setFavicon and
	 * updateNavigation.
	 */
	public void updateStar() {
	}

	public void setDisplayUrl(String url, int urlType) {
        // url が javascript始まりならばくりかえさない
        if (url != null && url.startsWith("javascript")) {
            return;
        }
        try {
            if (url == null) {
                mUrl.setText("", urlType);
            } else {
                mUrl.setText(url, urlType);
            }
            // In restricted mode the text colour tells the user whether tapping will edit: black
            // when editing is allowed, light grey when it is not.
            if (FeatureFlags.isRestrictedMode()) {
                if (isUrlEditEnabled()) {
                    mUrl.setTextColor(Color.BLACK);
                } else {
                    mUrl.setTextColor(getResources().getColor(R.color.style_line_lt_gray));
                }
            }
        } catch (Exception e) {
            // Any failure while setting the text is printed and swallowed, so the caller never
            // sees it.
            e.printStackTrace();
        }
    }

    public void setProgress(int newProgress) {
        // A value at or above the bar's maximum ends the load. The spinner is removed and stopped,
        // the normal background is restored, and on phone layout the stop button is swapped back
        // for the bookmark button.
        if (newProgress >= mHorizontalProgress.getMax()) {
            // done with the progress bar; remove the spinner and show the
            // bookmark icon
            mUrl.setCompoundDrawables(null, null, null, null);
            try {
                ((Animatable)mCircularProgress).stop();
            } catch (ClassCastException e) {
                Log.e("TitleBar", "setProgress", e);
            }
            mHorizontalProgress.setVisibility(View.INVISIBLE);
            mTitleBg.setBackgroundDrawable(mNormalBackground);
            mTitleBg.setPadding(mLeftMargin, 0, mRightMargin, 0);
            if (FeatureFlags.isPhoneLayout() && !DeviceInfo.isLimitedDevice()) {
                mRtButton.setImageDrawable(mBookmarkDrawable);
                mRtButton.setVisibility(View.VISIBLE);
                mStopButton.setVisibility(View.GONE);
            }
            mInLoad = false;
        } else {
            mHorizontalProgress.setProgress(newProgress);
            // Below the maximum, only the bar value changes once loading has begun. The loading
            // look is applied just once, and only while the view is attached to a window. If it is
            // detached, mInLoad stays false and the next call tries again.
            if (!mInLoad) {
                if (getWindowToken() != null) {
                    mUrl.setCompoundDrawables(null, null, mCircularProgress, null);
                    try {
                        ((Animatable)mCircularProgress).start();
                    } catch (ClassCastException e) {
                        Log.e("TitleBar", "setProgress", e);
                    }
                    mHorizontalProgress.setVisibility(View.VISIBLE);
                    mTitleBg.setPadding(mLeftMargin, 0, mRightMargin, 0);
                    // enable stop button
                    if (FeatureFlags.isPhoneLayout() && !DeviceInfo.isLimitedDevice()) {
                        mRtButton.setVisibility(View.GONE);
                        mStopButton.setVisibility(View.VISIBLE);
                    }
                    mInLoad = true;
                }
            }
        }
    }

	/**
	 * Shows the lock only for a secure page; otherwise the lock is removed from layout.
	 */
	void setVisibleLockIcon(boolean secure) {
		mLockIcon.setVisibility(secure ? VISIBLE : GONE);
	}

	void setFavicon(Bitmap icon) {
	}

    public void updateNavigation() {
    }

    public void updateDContentsButton() {

        // States 0, 1 and 2 map to hidden, shown unselected and shown selected. Any other value
        // leaves the button as it was.
        switch (AppUtil.getDContentsState()) {
            case 0: // hidden
            {
                mDContentsButton.setEnabled(false);
                mDContentsButton.setVisibility(View.GONE);
            }
            break;

            case 1:
            {
                mDContentsButton.setEnabled(true);
                mDContentsButton.setVisibility(View.VISIBLE);
                mDContentsButton.setSelected(false);
            }
            break;

            case 2:
            {
                mDContentsButton.setEnabled(true);
                mDContentsButton.setVisibility(View.VISIBLE);
                mDContentsButton.setSelected(true);
            }
            break;
        }

    }

    /**
     * Tab counts 2 to 8 get a numbered image. Any other count, including 0, 1 or more than 8,
     * falls to the default "one" image.
     */
    public void updateTabsImage() {
        Resources resources = getResources();
        Drawable tabsImage;
        switch (mBrowserActivity.getTabControl().getTabCount()) {
        case 2:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_two_white_24);
            break;
        case 3:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_3_white_24);
            break;
        case 4:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_4_white_24);
            break;
        case 5:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_5_white_24);
            break;
        case 6:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_6_white_24);
            break;
        case 7:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_7_white_24);
            break;
        case 8:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_8_white_24);
            break;
        default:
            tabsImage = resources.getDrawable(R.drawable.quantum_ic_looks_one_white_24);
            break;
        }
        mTabsButton.setImageDrawable(tabsImage);
    }
}
