/*
 * A horizontal row built in code: a square favicon view on the left and, beside it, a vertical
 * pair of single-line texts for name and url. The setters write straight into these views, and
 * getUrl() reads the url back from its text view.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;

/**
 * One row of the bookmark list: favicon, name and url.
 */
public class BookmarkItem extends LinearLayout {
    private final ImageView mFavicon;
    private final TextView mName;
    private final TextView mUrl;

    public BookmarkItem(Context context) {
        super(context);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER_VERTICAL);
        mFavicon = new ImageView(context);
        // The icon is 4 * pad on each side, that is 32 dp, since pad is 8 dp.
        addView(mFavicon, new LayoutParams(4 * pad, 4 * pad));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Left padding only, to space the texts from the icon.
        texts.setPadding(pad, 0, 0, 0);
        mName = new TextView(context);
        mName.setTextSize(16);
        mName.setSingleLine(true);
        mUrl = new TextView(context);
        mUrl.setSingleLine(true);
        texts.addView(mName);
        texts.addView(mUrl);
        // A width of 0 with weight 1 lets the texts take all the width left after the icon.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setUrl(String url) {
        mUrl.setText(url);
    }

    public String getUrl() {
        return mUrl.getText().toString();
    }

    public void setName(String name) {
        mName.setText(name);
    }

    /** null shows the generic page icon. */
    public void setFavicon(Bitmap favicon) {
        if (favicon == null) {
            mFavicon.setImageResource(R.drawable.app_web_browser);
        } else {
            mFavicon.setImageBitmap(favicon);
        }
    }
}
