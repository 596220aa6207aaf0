package jp.co.obranix.consumer.ifilter.custom_settings;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dialog of volume sliders. While the dialog shows, the volume keys change the preference's
 * stream. The sliders of the dialog (VolumeSliderController) report here when the user starts
 * moving one.
 */
public class VolumePreference extends DialogPreference {
    private int streamType;

    public VolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /** Called when the user starts moving one of the dialog's sliders. */
    protected void onSliderStarted(VolumeSliderController controller) {
    }

    /**
     * Hook for when the hosting activity stops; subclasses stop their previews. Nothing in the app
     * calls it yet (the framework's own volume preference gets it from a hidden listener).
     */
    public void onActivityStop() {
    }

    /** Marks the dialog's view so that its sliders find this preference. */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        view.setTag(this);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setVolumeControlStream(streamType);
        }
    }
}
