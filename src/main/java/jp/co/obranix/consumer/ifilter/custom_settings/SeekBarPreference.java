/*
 * Dialog preference whose layout holds a seek bar and an icon, with only an OK button. The dialog
 * icon from the XML attributes is moved from the dialog title into the layout's icon view.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.co.obranix.consumer.ifilter.R;

public class SeekBarPreference extends DialogPreference {

    private Drawable iconDrawable;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.seekbar);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(null);
        iconDrawable = getDialogIcon();
        setDialogIcon(null);
    }

    /**
     * Shared with subclasses, whose dialog layouts must also contain R.id.seekBar.
     */
    protected static SeekBar findSeekBar(View view) {
        return view.findViewById(R.id.seekBar);
    }

    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The layout must have an R.id.icon view, since both branches use it without a null check.
        ImageView iconView = view.findViewById(R.id.icon);
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
        } else {
            // Hidden as GONE, so no empty space is left when there is no icon.
            iconView.setVisibility(View.GONE);
        }
    }
}
