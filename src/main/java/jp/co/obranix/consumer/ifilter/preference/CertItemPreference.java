package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * Dialog preference that declares only the constructor used when it is inflated from XML.
 */
public class CertItemPreference extends DialogPreference {

    public CertItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
