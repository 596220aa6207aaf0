/*
 * Shows and edits system sound settings: vibrate when ringing, dialpad tones, touch sounds, haptic
 * feedback, and the default ringtone and notification sound. onCreatePreferences keeps a reference
 * to each preference and drops rows the device can't use. It then attaches this object as listener
 * and fills the checkboxes through updateState. Checkbox clicks write the checked value straight
 * to Settings.System. Ringtone picks go to RingtoneManager, and onPreferenceChange returns false,
 * so the pickers never store the value themselves.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.provider.Settings;

import jp.co.obranix.consumer.ifilter.R;

/************************************************************************/
/*																		*/
/*		サウンド設定画面													*/
/*																		*/
/************************************************************************/
public class SoundSettingsFragment extends LifecycleDelegate {

	//
	// settings
	//
	CheckBoxPreference vibratePreference;
	RingerVolumePreference volumePreference;
	DefaultRingtonePreference ringtonePreference;
	DefaultRingtonePreference notificationPreference;
	CheckBoxPreference dtmfPreference;
	CheckBoxPreference audibleSelectionPreference;
	CheckBoxPreference hapticFeedbackPreference;
	private AudioManager audioManager;
	
	public SoundSettingsFragment(PreferenceFragment fragment) {
		super(fragment);
	}

	private void updateState() {
		// Any mode other than normal, such as silent or vibrate, counts as silenced and disables
		// both ringtone pickers.
		boolean ringerSilenced = audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
		
		ringtonePreference.setEnabled(!ringerSilenced);
		notificationPreference.setEnabled(!ringerSilenced);
		// Only the vibrate and haptic rows are null-checked; every other lookup is assumed to
		// exist in the XML.
		if (vibratePreference != null)
			vibratePreference.setChecked(isVibrateWhenRinging());
		dtmfPreference.setChecked(isDtmfToneEnabled());
		audibleSelectionPreference.setChecked(isSoundEffectsEnabled());
		if (hapticFeedbackPreference != null)
			hapticFeedbackPreference.setChecked(isHapticFeedbackEnabled());
	}
	
	//
	// backend list
	//
	private boolean isSoundEffectsEnabled() {
		// Each getter reads an integer setting, uses 0 when the setting is missing, and treats any
		// non-zero value as on.
		return Settings.System.getInt(helper.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0) != 0;
	}

	private boolean isDtmfToneEnabled() {
		return Settings.System.getInt(helper.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0) != 0;
	}

	private boolean isHapticFeedbackEnabled() {
		return Settings.System.getInt(helper.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
	}

	private boolean isVibrateWhenRinging() {
		return Settings.System.getInt(helper.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0) != 0;
	}

    private void setSoundEffectsEnabled(boolean enabled) {
    	// Each setter writes 1 or 0. From API 23, writing Settings.System throws unless the app
    	// has been granted permission to modify system settings.
    	Settings.System.putInt(helper.getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, enabled ? 1 : 0);
    }

    private void setDtmfToneEnabled(boolean enabled) {
    	Settings.System.putInt(helper.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, enabled ? 1 : 0);
    }

    private void setHapticFeedbackEnabled(boolean enabled) {
    	Settings.System.putInt(helper.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, enabled ? 1 : 0);
    }

    private void setVibrateWhenRinging(boolean doVibrate) {
    	Settings.System.putInt(helper.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, doVibrate ? 1 : 0);
    }

	//
	// preference management
	//
	@Override
	public void onCreatePreferences(Bundle savedInstanceState) {
		helper.addPreferencesFromResource(R.xml.pref_sound);
		// Kept for updateState, which reads the ringer mode on each call.
		audioManager = (AudioManager) helper.getSystemService(Context.AUDIO_SERVICE);
		vibratePreference = (CheckBoxPreference) helper.findPreference("vibrate_when_ringing");
		volumePreference = (RingerVolumePreference) helper.findPreference("volume");
		ringtonePreference = (DefaultRingtonePreference) helper.findPreference("ringtone");
		notificationPreference = (DefaultRingtonePreference) helper.findPreference("notification");
		dtmfPreference = (CheckBoxPreference) helper.findPreference("dtmf");
		audibleSelectionPreference = (CheckBoxPreference) helper.findPreference("audible_selection");
		hapticFeedbackPreference = (CheckBoxPreference) helper.findPreference("haptic_feedback");

		// vibration
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
			((PreferenceCategory) helper.findPreference("category_general")).removePreference(vibratePreference);
		} else {
			// On API 23 exactly, the vibrate row is removed from category_general. On every other
			// version its clicks write VIBRATE_WHEN_RINGING.
			vibratePreference.setOnPreferenceClickListener(this);
		}

		// volumes
		volumePreference.setOnPreferenceClickListener(this);
		
		// ringtones
		ringtonePreference.setOnPreferenceChangeListener(this);
		// The ringtone pickers report through onPreferenceChange rather than by click, because the
		// chosen sound arrives as the new value.
		notificationPreference.setOnPreferenceChangeListener(this);

		// dtmf
		dtmfPreference.setOnPreferenceClickListener(this);
		
		// audible
		audibleSelectionPreference.setOnPreferenceClickListener(this);

		// haptic feedback
		final Vibrator vibrator = (Vibrator) helper.getSystemService(Context.VIBRATOR_SERVICE);
		// A device with no vibrator service, or no vibrator, loses the haptic feedback row.
		if (vibrator != null && vibrator.hasVibrator()) {
			hapticFeedbackPreference.setOnPreferenceClickListener(this);
		} else {
			((PreferenceGroup) helper.findPreference("category_feedback")).removePreference(hapticFeedbackPreference);
		}
		
		// Called last because it reads audioManager and the preferences looked up above.
		updateState();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();
		Uri ringtone;

		if ("ringtone".equals(key)) {
			// newValue holds the picked sound's URI as a string, and it is parsed and set as the
			// system default for that type.
			ringtone = Uri.parse((String)newValue);
			RingtoneManager.setActualDefaultRingtoneUri(helper.getContext(), RingtoneManager.TYPE_RINGTONE, ringtone);
		} else if ("notification".equals(key)) {
			ringtone = Uri.parse((String)newValue);
			RingtoneManager.setActualDefaultRingtoneUri(helper.getContext(), RingtoneManager.TYPE_NOTIFICATION, ringtone);
		}

		// Returning false stops the preference from storing the value, so the system default set
		// above is the only record of it.
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if ("vibrate_when_ringing".equals(key)) {
			// The checkbox has already toggled when this listener runs, so isChecked gives the new
			// value to write.
			setVibrateWhenRinging(((CheckBoxPreference)preference).isChecked());
		} else if ("dtmf".equals(key)) {
			setDtmfToneEnabled(((CheckBoxPreference)preference).isChecked());
		} else if ("audible_selection".equals(key)) {
			setSoundEffectsEnabled(((CheckBoxPreference)preference).isChecked());
		} else if ("haptic_feedback".equals(key)) {
			setHapticFeedbackEnabled(((CheckBoxPreference)preference).isChecked());
		}
		
		// Returning false does not undo the toggle; it only reports that the click was not
		// consumed.
		return false;
	}

}
