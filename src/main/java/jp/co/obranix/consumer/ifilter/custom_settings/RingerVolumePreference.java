/*
 * Ringer volume dialog with extra sliders for other audio streams, built on VolumePreference with
 * the ring stream as its own stream. Each bind creates one VolumeSliderController per slider id,
 * and closing the dialog or stopping the activity stops their previews and releases them. A
 * checkbox mirrors the system setting that ties notification volume to the ring volume: when it is
 * on, the first slider and the ringer label are hidden and closing the dialog copies the ring
 * volume to the notification stream. Slider states are parceled only when the preference is not
 * persistent.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import jp.co.obranix.consumer.ifilter.R;

public class RingerVolumePreference extends VolumePreference {

    /**
     * Paired with streamTypes by index: slider i controls streamTypes[i], so both arrays must keep
     * the same length and order.
     */
    private static final int[] sliderIds = new int[]{R.id.alarm_volume, R.id.ringer_volume, R.id.notification_volume, R.id.media_volume, R.id.call_volume};
    private static final int[] streamTypes = new int[]{AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
    private CheckBox ringVolumeCheck;
    private TextView ringerLabel;
    /**
     * One controller per slider id; entries are null before a bind and after release.
     */
    private VolumeSliderController[] sliders = new VolumeSliderController[sliderIds.length];

    private static class SavedState extends Preference.BaseSavedState {
        VolumeState[] states;

        /**
         * Replaces the array with new states when it is missing or its length differs, dropping
         * any old values.
         */
        VolumeState[] ensureStates(int length) {
            if (states == null || states.length != length) {
                int i;
                states = new VolumeState[length];
                for (i = 0; i < length; i++) {
                    states[i] = new VolumeState();
                }
            }
            return states;
        }

        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Writes two ints per slider in slider order; states must already hold
            // sliderIds.length entries, which onSaveInstanceState ensures.
            for (int i = 0; i < sliderIds.length; i++) {
                dest.writeInt(states[i].volume);
                dest.writeInt(states[i].originalVolume);
            }
        }

        public SavedState(Parcelable source) {
            super(source);
        }

        SavedState(Parcel source) {
            super(source);
            ensureStates(sliderIds.length);
            // Reads back in the same order writeToParcel wrote.
            for (int i = 0; i < sliderIds.length; i++) {
                states[i].volume = source.readInt();
                states[i].originalVolume = source.readInt();
            }
        }

        /**
         * Required by Parcelable to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public RingerVolumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStreamType(AudioManager.STREAM_RING);
        setDialogLayoutResource(R.layout.ringer_volume_preference);
    }

    private void releaseSliders() {
        for (int i = 0; i < sliderIds.length; i++) {
            if (sliders[i] != null) {
                sliders[i].release();
                sliders[i] = null;
            }
        }
    }

    // The notification stream follows the ringer volume
    private void syncRingerVolume() {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // In silent mode nothing is copied; flag 0 changes the volume without showing any UI.
        if (audioManager != null && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamVolume(AudioManager.STREAM_RING), 0);
        }
    }

    private void setSliderVisibility(boolean visible) {
        if (sliders[0] != null) {
            // Only slider 0 is hidden, together with the ringer label.
            sliders[0].getSeekBar().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // ringerLabel is set in onBindDialogView, which must run before this.
        ringerLabel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void stopSliders() {
        for (int i = 0; i < sliderIds.length; i++) {
            if (sliders[i] != null) {
                sliders[i].stopPreview();
            }
        }
    }

    protected void onSliderStarted(VolumeSliderController controller) {
        super.onSliderStarted(controller);
        // Starting one slider stops the preview of every other, so only one plays.
        for (VolumeSliderController sliderController : sliders) {
            if (!(sliderController == null || sliderController == controller)) {
                sliderController.stopPreview();
            }
        }
    }

    public void onActivityStop() {
        super.onActivityStop();
        stopSliders();
        releaseSliders();
    }

    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        int i = 0;
        while (i < sliderIds.length) {
            sliders[i] = new VolumeSliderController(getContext(), view.findViewById(sliderIds[i]), streamTypes[i]);
            i++;
        }
        ringerLabel = view.findViewById(R.id.ringerLabel);
        ringVolumeCheck = view.findViewById(R.id.checkUseRingVolume);
        // A missing system value counts as 1, so the box starts checked and the first slider is
        // hidden.
        ringVolumeCheck.setChecked(Settings.System.getInt(getContext().getContentResolver(), "notifications_use_ring_volume", 1) == 1);
        setSliderVisibility(!ringVolumeCheck.isChecked());
        // Disabled, so the box only shows the system setting and cannot be changed here.
        ringVolumeCheck.setEnabled(false);
    }

    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Runs whether the dialog was confirmed or not.
        if (ringVolumeCheck.isChecked()) {
            syncRingerVolume();
        }
        stopSliders();
        releaseSliders();
    }

    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; anything else, null included, goes straight to the
        // superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        VolumeState[] states = myState.ensureStates(sliderIds.length);
        for (int i = 0; i < sliderIds.length; i++) {
            // Sliders not yet created keep nothing from the saved state.
            if (sliders[i] != null) {
                sliders[i].restoreState(states[i]);
            }
        }
    }

    protected Parcelable onSaveInstanceState() {
        // Previews stop first, whichever state is returned.
        stopSliders();
        Parcelable superState = super.onSaveInstanceState();
        // A persistent preference returns only the superclass state and drops the slider values.
        if (isPersistent()) {
            return superState;
        }
        SavedState myState = new SavedState(superState);
        VolumeState[] states = myState.ensureStates(sliderIds.length);
        for (int i = 0; i < sliderIds.length; i++) {
            if (sliders[i] != null) {
                sliders[i].saveState(states[i]);
            }
        }
        return myState;
    }
}
