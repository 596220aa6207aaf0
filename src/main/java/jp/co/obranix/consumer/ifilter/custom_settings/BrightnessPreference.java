/*
 * Dialog slider that changes system screen brightness live as it moves. With automatic brightness
 * on it edits the auto-adjust value; otherwise it edits the manual level from 30 to 255 and also
 * saves that level in shared preferences under brightness.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import jp.co.obranix.consumer.ifilter.R;

public class BrightnessPreference extends SeekBarPreference implements SeekBar.OnSeekBarChangeListener {

    private boolean autoAdjustEnabled;
    private SeekBar seekBar;

    public BrightnessPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_brightness);
        setNegativeButtonText(null);
    }

    private void saveBrightnessPref(int brightness) {
        SharedPreferences.Editor brightnessEditor = getSharedPreferences().edit();
        brightnessEditor.putInt("brightness", brightness);
        brightnessEditor.apply();
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        seekBar = SeekBarPreference.findSeekBar(view);
        autoAdjustEnabled = false;
        // A missing setting counts as manual brightness.
        if (Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            autoAdjustEnabled = true;
        }
        if (autoAdjustEnabled) {
            // The adjust value runs from -1 to 1 and maps to 0 to 100: 0.0 gives (1 * 100) / 2 =
            // 50. A missing value uses 100, giving 5050, which the SeekBar caps at its maximum of
            // 100.
            seekBar.setMax(100);
            float autoAdjust = 100.0f;
            try {
                autoAdjust = Settings.System.getFloat(getContext().getContentResolver(), "screen_auto_brightness_adj");
            } catch (Settings.SettingNotFoundException ignored) {
            }
            seekBar.setProgress((int) (((autoAdjust + 1.0f) * 100.0f) / 2.0f));
        } else {
            // Progress is brightness minus 30, so 30 to 255 maps to 0 to 225; a missing value
            // gives 225.
            seekBar.setMax(225);
            int brightness = 255;
            try {
                brightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException ignored) {
            }
            seekBar.setProgress(brightness - 30);
        }
        // Attached after the first setProgress, so opening the dialog writes nothing back.
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (autoAdjustEnabled) {
            // Inverse of the mapping above: progress 50 writes 0.0 and 100 writes 1.0. The adjust
            // value is not saved in shared preferences.
            Settings.System.putFloat(getContext().getContentResolver(), "screen_auto_brightness_adj", progress / 50.0f - 1.0f);
            return;
        }
        Settings.System.putInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress + 30);
        saveBrightnessPref(progress + 30);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
