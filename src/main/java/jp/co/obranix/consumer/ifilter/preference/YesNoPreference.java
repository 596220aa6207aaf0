package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * A confirm-and-run entry: its dialog is a YesNoDialogFragment, which the settings screen opens
 * in onDisplayPreferenceDialog and which starts the entry's task on Yes.
 */
public class YesNoPreference extends DialogPreference {

    public YesNoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
