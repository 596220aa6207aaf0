/*
 * Drives a wireless screen made of a Wi-Fi on/off checkbox with a status summary, plus mobile
 * network and Wi-Fi settings entries. onCreatePreferences looks up the rows, wires clicks
 * according to API level and telephony support, and fills the Wi-Fi row once. While the screen is
 * resumed, two broadcast receivers keep the checkbox and summary in step with Wi-Fi state and
 * connection changes. onPause unregisters them, so onResume and onPause must stay paired. Clicks
 * on a settings entry set a pending BlockDecider and start TemporaryUnblockActivity. When blocking
 * isn't ready, the Wi-Fi settings entry instead opens the system screen through its intent.
 */
package jp.co.obranix.consumer.ifilter.custom_settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;

import app.core.AppContext;
import app.core.DeviceInfo;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.ars3client.TemporaryUnblockActivity;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.blocker.BlockDecider;
import jp.co.obranix.consumer.ifilter.blocker.TemporaryUnblockCallback;

/************************************************************************/
/*																		*/
/*		無線設定画面														*/
/*																		*/
/************************************************************************/
public class WirelessSettingsFragment extends LifecycleDelegate {

	PreferenceScreen mobileNetworkScreen;
	CheckBoxPreference wifiPreference;
	PreferenceScreen wifiSettingsScreen;

	public static Intent createWirelessSettingsIntent() {
		Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// The two flags use distinct bits, so adding them gives the same value as OR-ing them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent createWifiSettingsIntent() {
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public WirelessSettingsFragment(PreferenceFragment fragment) {
		super(fragment);
	}

	//
	// backend list
	//
	private String getCurrentSsid() {
		WifiManager wm = (WifiManager)AppContext.context.getSystemService(Context.WIFI_SERVICE);
		// Returns null when the manager is missing or Wi-Fi is off. With Wi-Fi on but not
		// connected, the platform returns a placeholder SSID rather than null.
		return wm != null && wm.isWifiEnabled() ? wm.getConnectionInfo().getSSID() : null;
	}

	private void setWifiEnabled(boolean enabled) {
		WifiManager wm = (WifiManager)AppContext.context.getSystemService(Context.WIFI_SERVICE);
		// From API 29 the platform ignores this call for ordinary apps, which matches
		// onCreatePreferences wiring the checkbox only below API 29.
		if (wm != null) wm.setWifiEnabled(enabled);
	}

	private void updateWifiState() {
		WifiManager wm = (WifiManager) AppContext.context.getSystemService(Context.WIFI_SERVICE);
		String ssid;

		// An SSID gives its name followed by the connected text, checked. Wi-Fi on without an SSID
		// shows only the connected text, checked. Anything else shows off, unchecked.
		if (wm != null && wm.isWifiEnabled() && (ssid = getCurrentSsid()) != null) {
			wifiPreference.setSummary(ssid + helper.getString(R.string.WIFI_CONNECTED));
			wifiPreference.setChecked(true);
		} else if (wm != null && wm.isWifiEnabled()) {
			wifiPreference.setSummary(R.string.WIFI_CONNECTED);
			wifiPreference.setChecked(true);
		} else {
			wifiPreference.setSummary(R.string.WIFI_OFF);
			wifiPreference.setChecked(false);
		}
	}
	
	//
	// preference management
	//
	@Override
	public void onCreatePreferences(Bundle savedInstanceState) {
		helper.addPreferencesFromResource(R.xml.pref_wireless);
		mobileNetworkScreen = (PreferenceScreen) helper.findPreference("mobile_network");
		wifiPreference = (CheckBoxPreference) helper.findPreference("wifi");
		wifiSettingsScreen = (PreferenceScreen) helper.findPreference("wifi_settings");

		// Below API 29 the checkbox toggles Wi-Fi; from API 29 it is display-only.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			wifiPreference.setOnPreferenceClickListener(this);
		} else {
			wifiPreference.setEnabled(false);
		}

		// 携帯データ通信は電話機能のあるデバイスのみ
		if (helper.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			mobileNetworkScreen.setOnPreferenceClickListener(this);
		} else {
			// Devices without telephony lose the mobile network row, which is removed from the
			// screen keyed preference_wireless.
			PreferenceScreen wirelessScreen = (PreferenceScreen) helper.findPreference("preference_wireless");
			wirelessScreen.removePreference(mobileNetworkScreen);
		}
		
		// Sets the initial summary and check state before any broadcast arrives.
		updateWifiState();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		if ("mobile_network".equals(key) || "wifi_settings".equals(key)) {
			// Unlike the location screen, the block activities are passed and no extra package is
			// added.
			BlockDecider watcherCallback = new BlockDecider(
	    			AppWatcher.getInstance().getSettingsPackages()
	    			, AppWatcher.getInstance().getBlockActivities()
	    			, null
	    			, new TemporaryUnblockCallback()
	    			, null);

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
    		// Request code 4 marks the mobile network entry and 2 the Wi-Fi settings entry.
    		helper.getActivity().startActivityForResult(intent, "mobile_network".equals(key) ? 4 : 2);

		} else {
			if ("wifi".equals(key)) {
				CheckBoxPreference pref = (CheckBoxPreference)preference;
				// The click has already toggled the box, so isChecked is the requested state. The
				// box is then flipped back, and wifiStateReceiver sets it once the radio actually
				// changes.
				setWifiEnabled(pref.isChecked());
				pref.setChecked(!pref.isChecked());
			}
		}	
		return false;
	}

	//
	// screen transition control
	//
	@Override
	protected void onPause() {
		// Unregistering a receiver that isn't registered throws, so this depends on onResume
		// having registered both.
		helper.unregisterReceiver(wifiStateReceiver);
		helper.unregisterReceiver(connectivityReceiver);
	}
	
	@Override
	protected void onResume() {
    	helper.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
    	helper.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		// The settings entry opens directly when blocking isn't ready, or below API 29 on a device
		// that DeviceInfo.isSupported rejects. Otherwise its click goes through the unblock flow.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !DeviceInfo.isSupported(helper.getContext()))
				|| !AppWatcher.getInstance().isBlockingReady()) {
			wifiSettingsScreen.setOnPreferenceClickListener(null);
			wifiSettingsScreen.setIntent(createWifiSettingsIntent());
		} else {
			wifiSettingsScreen.setOnPreferenceClickListener(this);
			wifiSettingsScreen.setIntent(null);
		}
	}

	//
	// receivers
	//
	private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Transitional states disable the box against repeat toggles. Final states re-enable
			// it only below API 29, the only versions where onCreatePreferences wires it.
			if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
        		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        		switch(state) {
        		case WifiManager.WIFI_STATE_DISABLING:
        			Log.d("WIRELESS", "[Wifi] DISABLING");
            		wifiPreference.setSummary(R.string.WIFI_TURNING_OFF);
            		wifiPreference.setEnabled(false);
        			break;
        		case WifiManager.WIFI_STATE_DISABLED:
        			Log.d("WIRELESS", "[Wifi] DISABLED");
            		wifiPreference.setSummary(R.string.WIFI_OFF);
            		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            		    wifiPreference.setEnabled(true);
            		}
            		wifiPreference.setChecked(false);
        			break;
        		case WifiManager.WIFI_STATE_ENABLING:
        			Log.d("WIRELESS", "[Wifi] ENABLING");
            		wifiPreference.setSummary(R.string.WIFI_TURNING_ON);
            		wifiPreference.setEnabled(false);
        			break;
        		case WifiManager.WIFI_STATE_ENABLED:
        			Log.d("WIRELESS", "[Wifi] ENABLED");
            		wifiPreference.setSummary(R.string.WIFI_ON);
            		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        wifiPreference.setEnabled(true);
                    }
            		wifiPreference.setChecked(true);
        			break;
        		default:
        			Log.d("WIRELESS", "[Wifi] UNKNOWN");
        			break;
        		}
			}
		}
	};

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;

			// Only a Wi-Fi CONNECTED event changes the screen, by putting the SSID into the
			// summary. Every other state, and every mobile event, is only logged.
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
				NetworkInfo.State state = info.getState();
				if (state == NetworkInfo.State.CONNECTING) {
					Log.d("WIRELESS", "[Wifi] CONNECTING");
				} else if (state == NetworkInfo.State.CONNECTED) {
					Log.d("WIRELESS", "[Wifi] CONNECTED");
	        		String ssid = getCurrentSsid();
	        		// A null SSID, as when Wi-Fi is off, leaves the summary that wifiStateReceiver
	        		// set.
	        		if (ssid != null) wifiPreference.setSummary(ssid + helper.getString(R.string.WIFI_CONNECTED));
				} else if (state == NetworkInfo.State.DISCONNECTING) {
					Log.d("WIRELESS", "[Wifi] DISCONNECTING");
				} else if (state == NetworkInfo.State.DISCONNECTED) {
					Log.d("WIRELESS", "[Wifi] DISCONNECTED");
				} else {
					Log.d("WIRELESS", "[Wifi] UNKNOWN");
				}
			}
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
				NetworkInfo.State state = info.getState();
				if (state == NetworkInfo.State.CONNECTING) {
					Log.d("WIRELESS", "[3G] CONNECTING");
				} else if (state == NetworkInfo.State.CONNECTED) {
					Log.d("WIRELESS", "[3G] CONNECTED");
				} else if (state == NetworkInfo.State.DISCONNECTING) {
					Log.d("WIRELESS", "[3G] DISCONNECTING");
				} else if (state == NetworkInfo.State.DISCONNECTED) {
					Log.d("WIRELESS", "[3G] DISCONNECTED");
				} else {
					Log.d("WIRELESS", "[3G] UNKNOWN");
				}
			}
		}
	};
}
