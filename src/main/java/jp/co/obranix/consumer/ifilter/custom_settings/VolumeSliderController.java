package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewParent;
import android.widget.SeekBar;

/**
 * Binds one slider to one audio stream: the slider starts at the stream's volume, every change is
 * written to the stream, and letting go plays the stream's default sound as a preview.
 */
public class VolumeSliderController implements SeekBar.OnSeekBarChangeListener {
    private final Context context;
    private final AudioManager audioManager;
    private final SeekBar seekBar;
    private final int streamType;
    /** The preference whose dialog holds the slider, or null. */
    private final VolumePreference owner;
    private int originalVolume;
    private int lastVolume = -1;
    private Ringtone ringtone;

    public VolumeSliderController(Context context, SeekBar seekBar, int streamType) {
        this.context = context;
        this.seekBar = seekBar;
        this.streamType = streamType;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        originalVolume = audioManager.getStreamVolume(streamType);
        seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
        seekBar.setProgress(originalVolume);
        seekBar.setOnSeekBarChangeListener(this);
        owner = findOwner(seekBar);
    }

    /** The VolumePreference that tagged one of the slider's parents in onBindDialogView. */
    private static VolumePreference findOwner(View view) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            Object tag = ((View) parent).getTag();
            if (tag instanceof VolumePreference) return (VolumePreference) tag;
            parent = parent.getParent();
        }
        return null;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        lastVolume = progress;
        audioManager.setStreamVolume(streamType, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (owner != null) owner.onSliderStarted(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        startPreview();
    }

    private void startPreview() {
        if (ringtone == null) {
            Uri uri;
            if (streamType == AudioManager.STREAM_NOTIFICATION) {
                uri = Settings.System.DEFAULT_NOTIFICATION_URI;
            } else if (streamType == AudioManager.STREAM_ALARM) {
                uri = Settings.System.DEFAULT_ALARM_ALERT_URI;
            } else {
                uri = Settings.System.DEFAULT_RINGTONE_URI;
            }
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone == null) return;
            ringtone.setStreamType(streamType);
        }
        if (!ringtone.isPlaying()) ringtone.play();
    }

    public void stopPreview() {
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
    }

    /** Stops the preview and lets go of the slider. */
    public void release() {
        stopPreview();
        ringtone = null;
        seekBar.setOnSeekBarChangeListener(null);
    }

    public void saveState(VolumeState state) {
        state.volume = lastVolume;
        state.originalVolume = originalVolume;
    }

    /** Puts back a saved slider position, which is written to the stream as well. */
    public void restoreState(VolumeState state) {
        if (state.volume == -1) return;
        originalVolume = state.originalVolume;
        seekBar.setProgress(state.volume);
    }
}
