/*
 * An edit-text preference with nothing of its own, keeping the drag handling of
 * WrapEditTextPreference.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CertDownloadPreference extends WrapEditTextPreference {

    public CertDownloadPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
