/*
 * Mirrors the device's GPS and network-location state in two read-only checkboxes and controls how
 * the location entry opens the system location settings. onCreatePreferences looks up the three
 * preferences, and onResume, which needs them, refreshes the checkboxes and picks how the entry
 * responds. When AppWatcher reports blocking ready, a click goes to onPreferenceClick, which sets
 * a pending BlockDecider for the settings packages and starts TemporaryUnblockActivity. Otherwise
 * the entry carries a plain intent to the system screen.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockCallback;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/************************************************************************/
/*																		*/
/*		位置情報設定画面													*/
/*																		*/
/************************************************************************/
public class LocationSettingsFragment extends LifecycleDelegate {

	private PreferenceScreen locationScreen;
	private CheckBoxPreference gpsPreference;
	private CheckBoxPreference wirelessPreference;

	
	public LocationSettingsFragment(PreferenceFragment fragment) {
		super(fragment);
	}

	@Override
	protected void onResume() {
		// Runs on every resume so the checkboxes pick up changes the user made in the system
		// screen before returning.
		updateCheckStates();

		if (AppWatcher.getInstance().isBlockingReady()) {
			// The intent and the listener are swapped as a pair: a preference with an intent
			// launches it on click, so the intent must be cleared whenever the listener is meant
			// to handle the click.
			locationScreen.setIntent(null);
			locationScreen.setOnPreferenceClickListener(this);
		} else {
			// Without blocking ready, the entry opens the system location settings directly and no
			// unblock dialog appears.
			locationScreen.setIntent(createLocationSourceIntent());
			locationScreen.setOnPreferenceClickListener(null);
		}
	}

	//
	// preference management
	//
	@Override
	public void onCreatePreferences(Bundle savedInstanceState) {
		helper.addPreferencesFromResource(R.xml.pref_location);
		locationScreen = (PreferenceScreen) helper.findPreference("location");
		gpsPreference = (CheckBoxPreference) helper.findPreference("gps");
		wirelessPreference = (CheckBoxPreference) helper.findPreference("wireless_location");
		// Both checkboxes are display-only: updateCheckStates sets them, and onPreferenceChange
		// rejects any change.
		gpsPreference.setEnabled(false);
		wirelessPreference.setEnabled(false);
	}

	private void updateCheckStates() {
		boolean gps, wifi;

		// From API 31 the state comes from AppUtil.getLocationStates, read as index 0 for GPS and
		// index 1 for network location.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Android 12 (API 31) 以上
			boolean locationStates[] = AppUtil.getLocationStates();
			gps = locationStates[0];
			wifi = locationStates[1];
		} else {
			// Android 12 (API 31) 未満
			@SuppressWarnings("deprecation")
			String providers = Settings.Secure.getString(helper.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			// A null provider list leaves both boxes unchecked. Otherwise a list such as
			// "gps,network" checks both, and "network" alone checks only the wireless box.
			if (providers != null) {
				gps = providers.contains(LocationManager.GPS_PROVIDER);
				wifi = providers.contains(LocationManager.NETWORK_PROVIDER);
			} else {
				gps = false;
				wifi = false;
			}
		}
		gpsPreference.setChecked(gps);
		wirelessPreference.setChecked(wifi);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false keeps any checkbox change from being stored.
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.equals(locationScreen)) {
			// The settings packages are copied into a new list because Arrays.asList gives a
			// fixed-size list that could not take the extra Google Play services package.
			List<String> packageList = new ArrayList<>();
			packageList.addAll(Arrays.asList(AppWatcher.getInstance().getSettingsPackages()));
			packageList.add("com.google.android.gms");

			BlockDecider watcherCallback = new BlockDecider(
					packageList.toArray(new String[0])
					, null
					, null
					, new TemporaryUnblockCallback()
					, null);

			// The callback is set as pending before the unblock activity starts, matching the
			// use_pending_excluder extra passed below.
			AppWatcher.getInstance().setPendingCallback(watcherCallback);

			final Intent intent = new Intent(helper.getActivity(), TemporaryUnblockActivity.class);
			intent.putExtra("dialog_title",
					helper.getContext().getString(R.string.MSG_NAGEKASHI));
			intent.putExtra("dialog_message",
					helper.getContext().getString(R.string.MSG_NAGEKASHI_SUBSTANCE));
			intent.putExtra("dialog_icon_attr",
					android.R.attr.alertDialogIcon);
			intent.putExtra("use_pending_excluder", true);
			intent.putExtra("show_keep_option", false);
			// Request code 0 marks this screen's unblock request; the wireless screen uses 2 and
			// 4.
			helper.getActivity().startActivityForResult(intent, 0);
		}
		// The entry's intent is null while this listener is set, so returning false opens nothing
		// further.
		return false;
	}

	/*-----------------------------------------------------------------------------------............
	|
	|	設定画面を開くIntentを生成する
	|
	------------------------------------------------------------------------------------............*/
	public static Intent createLocationSourceIntent() {
		// NEW_TASK allows starting from a non-activity context, and CLEAR_TOP reuses a settings
		// instance already in the task instead of stacking another.
		final Intent intent = new Intent();
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}
}
