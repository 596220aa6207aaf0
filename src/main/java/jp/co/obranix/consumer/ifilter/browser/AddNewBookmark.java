/*
 * A TextView styled as a list row: 12 dp padding (24 px at density 2.0) and vertically centred 16
 * sp text with the add-bookmark label.
 */
package jp.co.obranix.consumer.ifilter.browser;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;

/**
 * The first row of the bookmark list: adds the current page.
 */
public class AddNewBookmark extends TextView {
    public AddNewBookmark(Context context) {
        super(context);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER_VERTICAL);
        setTextSize(16);
        setText(R.string.browser_add_bookmark);
    }
}
