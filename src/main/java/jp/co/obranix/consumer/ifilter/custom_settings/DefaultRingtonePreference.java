package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * Picks the system's default sound of its ringtone type. The picker starts at the current
 * default; the picked URI reaches the change listener as a String, and the listener sets it.
 */
public class DefaultRingtonePreference extends RingtonePreference {

    public DefaultRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Uri onRestoreRingtone() {
        return android.media.RingtoneManager.getActualDefaultRingtoneUri(getContext(), getRingtoneType());
    }
}
