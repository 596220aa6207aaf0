/*
 * Reads the provisioning cookie left for a URL, stores the common settings it carries, and resets
 * local state so that a rating request can pull settings again. A caller may pass a cookie string
 * through saveCookies before execution. Otherwise doInBackground reads the cookie for cookieUrl
 * from the WebView cookie store. The work then forks by product flag: monitoring and SOHO builds
 * zero their version counters and send a rating request, the permission build calls resetSettings,
 * and already activated installs return early. On success, onPostExecute hands control back to the
 * activity in the permission build.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.core.AppConstants;
import app.core.AppContext;
import app.core.BookmarkSettings;
import app.core.CommonSettings;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import app.core.SettingsStore;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.browser.Bookmarks;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.browser.BrowserActivity;
import jp.co.obranix.consumer.ifilter.service.NWJobService;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import jp.co.obranix.consumer.ifilter.util.ProgressTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArsClientInitTask extends ProgressTask {
	
	/**
	 * Cookie string set by saveCookies. While it is null, doInBackground reads the cookie for
	 * cookieUrl from CookieManager instead.
	 */
	private String cookies;
	private String cookieUrl;
	private BrowserActivity activity;

	/**
	 * バックグランド処理のコンストラクタ
	 * 
	 * @param activity
	 */
	
	public ArsClientInitTask(final BrowserActivity activity,final String url) {
		super(activity, activity.getText(R.string.provisioning_progress), null, null);
		this.activity = activity;
		this.cookieUrl = url;
	}

	/**
	 * CookieからKeyの指定で文字列を取得する。
	 * 
	 * @param cookie
	 *            取得対象のCookie文字列
	 * @param key
	 *            取得するKeyName
	 * @return
	 */
	private String getCookieValue(final String cookie, final String key) {
		// Finds the first occurrence of key followed by '=', and the value runs to the next ';' or
		// to the end. For 'a=1; common_settings=xyz; b=2' with key 'common_settings' the result is
		// 'xyz'. Returns null when the key is absent.
		final String name = key + "=";
		String ret = null;
		final int pos = cookie.indexOf(name);
		if (pos != -1) {
			final int startPos = pos + name.length();
			final int endPos = cookie.indexOf(";", startPos);
			ret = cookie.substring(startPos, endPos == -1 ? cookie.length() : endPos);
			// The permission build URL-decodes the value and returns null if decoding fails. Other
			// builds return it raw and rewrite the cookie with an expiry in the past, which
			// deletes it.
			if (FeatureFlags.needsPermission()) {
				try {
					ret = URLDecoder.decode(ret, "utf-8");
				} catch (UnsupportedEncodingException e) {
					Log.i("ARS3ClientInitTask", "decode error");
					return null;
				}
			} else {
				CookieManager.getInstance().setCookie(cookieUrl, name + "; expires=Wed, 15-Apr-1981 00:00:00 GMT;");
				CookieSyncManager.getInstance().sync();
			}
		}
		return ret;
	}

	/**
	 * Puts the permission build back to a first-run state: versions and usage counters go to 0,
	 * and the cipher key is reloaded from ENCODE_KEY, so parseCommonSettings must have stored that
	 * key first. The common store is saved, and a status notification is shown when activated. App
	 * sync then runs on a new thread, and NWJobService.schedule is called with 1 and -1L if
	 * syncAll(true) fails.
	 */
	public static void resetSettings() {

		ConfigStore.options.putInt(AppConstants.OPTIONS_VERSION, 0); // ARS Settings Version 0に
		// 暗号化の鍵を設定する
		String encodeKey = ConfigStore.common.getString("ENCODE_KEY");
		Browser.arsCryption.setKey(encodeKey);
		ConfigStore.common.putInt("USE_TIME", 0);
		ConfigStore.common.putInt("USE_TIME_LAST_UPDATE", 0);
		ConfigStore.common.putInt("AUTH_EXPIRE_TIME", 0);
		ConfigStore.common.putInt("CATEGORY_APP_VERSION", 0);
		ConfigStore.common.putInt("CATEGORY_DB_VERSION", 0);
		ConfigStore.common.putString("local_settings_client_version", "");
		ConfigStore.common.putString("local_settings_os_version", "");

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
		SharedPreferences.Editor edit = pref.edit().putBoolean("devicename_updated", true);
		edit.putBoolean("monitoring_updated", true);
		edit.remove("granted_location").apply();
		StrictTimeManager.resetLastSync();
		new Auth(AppContext.context).update(null);
		ConfigStore.common.save();
		
        if (FeatureFlags.hasNotifications() && AppUtil.isActivated()) {
            Notifications.buildStatusNotification();
        }
		
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!AppWatcher.getInstance().syncAll(true)) {
					NWJobService.schedule(AppContext.context, 1, -1L);
				}
			}
		});
		thread.start();
	}

	/**
	 * apply() writes in the background, and the method returns true in every case.
	 */
	private boolean saveAppSettingList(String settingList) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("app_setting_list", settingList);

		edit.apply();
		
		return true;
	}

	/**
	 * Copies keys from the first object of a JSON array into the common store. Each getString
	 * throws JSONException when its key is missing, so one absent required key returns false,
	 * while keys copied before it stay in the store unsaved.
	 */
	public static boolean parseCommonSettings(String comSetting) {
		
		final SettingsStore store = ConfigStore.common;
		
		try {
			JSONArray jsonArray = new JSONArray(comSetting);
			JSONObject settings = jsonArray.getJSONObject(0);
			store.putString("ARID", settings.getString("ARID"));
			store.putString("ARS_SERVER_HOST", settings.getString("ARS_SERVER_HOST"));
			store.putString("ARS_SERVER_PORT", settings.getString("ARS_SERVER_PORT"));
			store.putString("BLOCK_CANCEL_REQUEST_URL", settings.getString("BLOCK_CANCEL_REQUEST_URL"));
			store.putString("ENCODE_KEY", settings.getString("ENCODE_KEY"));
			store.putString("ENCODE_TYPE", settings.getString("ENCODE_TYPE"));
			// The permission build keeps the password under MANAGE_PASSWORD_CACHE and blanks that
			// cache when none is sent. Other builds overwrite MANAGE_PASSWORD only when it is
			// present.
			if (settings.has("MANAGE_PASSWORD")) {
				if (FeatureFlags.needsPermission()) {
					store.putString("MANAGE_PASSWORD_CACHE", settings.getString("MANAGE_PASSWORD"));
				} else {
					store.putString("MANAGE_PASSWORD", settings.getString("MANAGE_PASSWORD"));
				}
			}else if(FeatureFlags.needsPermission()){
				store.putString("MANAGE_PASSWORD_CACHE", "");
			}
			if (FeatureFlags.isMonitoring() || FeatureFlags.needsPermission()) {
				store.putString("RECEIVER_SERVER_HOST", settings.getString("RECEIVER_SERVER_HOST"));
			}
			store.putString("RECEIVER_SERVER_PORT", settings.getString("RECEIVER_SERVER_PORT"));
			store.putString("SERIALID", settings.getString("SERIALID"));

			if (FeatureFlags.isMonitoring() || FeatureFlags.needsPermission()) {
				store.putString(CommonSettings.ACCOUNT_ID, settings.getString(CommonSettings.ACCOUNT_ID));
				if (FeatureFlags.isMonitoring()) {
					if (settings.has("LINKAGE_TYPE")) {
						store.putString("local_settings_linkage_type",
								settings.getString("LINKAGE_TYPE"));
					}
				}
			} else if(FeatureFlags.isSoho()) {
				// PCNAME is URL-decoded. If decoding fails, the name falls back to Build.MODEL.
				String deviceName = null;
				try {
					deviceName = new String(URLDecoder.decode(settings.getString("PCNAME"), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// Device name is "model" or "manufacture/model"
				if (deviceName == null) {
					deviceName = Build.MODEL;
				} else {
					// With Build.MODEL 'X1', 'abc/X1' gives pos 3 and is cut to 'abc', '/X1' gives
					// pos 0 and becomes empty, and 'Tablet' gives -1 and is kept as is.
					int pos = deviceName.lastIndexOf(String.format("/%s", Build.MODEL));
					if (pos == 0) {
						deviceName = "";
					} else if (pos > 0) {
						// Format is "manufacture/model"
						deviceName = deviceName.substring(0, pos);
					}
				}
				DeviceInfo.setDeviceName(AppContext.context, deviceName);
			}
		} catch (JSONException e) {
			Log.e("ARS3ClientInitTask", "setCommonSettings", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns false when no cookie is found, common_settings is missing or unparsable, or the
	 * monitoring rating request fails. The SOHO path returns its rating request result directly.
	 */
	@Override
	protected Boolean doInBackground(Integer... params) {
		
		String cookie = cookies;
		if (cookies == null) {
			CookieSyncManager.getInstance().sync();
			cookie = CookieManager.getInstance().getCookie(cookieUrl);
		}
		
		if (cookie == null) {
			return false;
		}

		// An activated monitoring or permission install keeps its settings and reports success
		// without reading the cookie.
		if (FeatureFlags.isMonitoring() || FeatureFlags.needsPermission()) {
			if (AppUtil.isActivated()) {
				return true;
			}
		}
				
		// The SOHO ARID is read before parseCommonSettings overwrites it, so an activated install
		// can tell whether the cookie names another account.
		String arid = "";
		if(FeatureFlags.isSoho()) {
		    arid = ConfigStore.common.getString("ARID");
		}

		String comSettings = getCookieValue(cookie, "common_settings");
		if (comSettings == null) {
			return false;
		}
		if (!parseCommonSettings(comSettings)) {
			return false;
		}

		// アプリの取得リストクッキー値を取得する
		if (FeatureFlags.isMonitoring()) {
			String appSettingList = getCookieValue(cookie, "appSettingList");
			if (appSettingList != null) {
				if (!saveAppSettingList(appSettingList)) {
					return false;
				}
			}
		} else if (FeatureFlags.isSoho() && AppUtil.isActivated() ) {
            // A changed ARID sets AUTH_STATUS to 5 and runs applyAfterUpdate(false), which also
            // clears distributed bookmarks, forces a reset and deletes certificates. Either way,
            // the activated SOHO install stops here.
            if (!arid.equals(ConfigStore.common.getString("ARID"))) {
                ConfigStore.common.putInt("AUTH_STATUS", 5);
                ServerOptionsApplier sa = new ServerOptionsApplier();
                sa.applyAfterUpdate(false);
            }
            return true;
		}

		if (FeatureFlags.isMonitoring() || FeatureFlags.isSoho()) {

			// The stored versions are zeroed so they agree with the all-zero version lines the
			// rating request sends below.
			ConfigStore.options.putInt(AppConstants.OPTIONS_VERSION, 0); // ARS Settings Version 0に
			
			if (FeatureFlags.isSoho()) {
				ConfigStore.common.putInt(CommonSettings.commonVersionKey, 0);
				ConfigStore.bookmarks.putInt(BookmarkSettings.bookmarkVersionKey, 0);
				ConfigStore.exceptAuthorities.putInt("soho_except_authority_version", 0);
			}
			
			// 暗号化の鍵を設定する
			String encodeKey = ConfigStore.common.getString("ENCODE_KEY");
			Browser.arsCryption.setKey(encodeKey);
			ConfigStore.common.putInt("USE_TIME", 0);
			ConfigStore.common.putInt("USE_TIME_LAST_UPDATE", 0);
			ConfigStore.common.putInt("AUTH_EXPIRE_TIME", 0);
			if (FeatureFlags.isMonitoring()) {
				ConfigStore.common.putInt("CATEGORY_APP_VERSION", 0);
				ConfigStore.common.putInt("CATEGORY_DB_VERSION", 0);
				ConfigStore.common.putString("local_settings_client_version", "");
				ConfigStore.common.putString("local_settings_os_version", "");
			}

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor edit = pref.edit().putBoolean("devicename_updated", true);
			if (FeatureFlags.isMonitoring()) {
				edit.putBoolean("monitoring_updated", true);
			}
			edit.apply();
			StrictTimeManager.resetLastSync();
			new Auth(activity).update(null);
			RatingRequest request = null;
			// Monitoring sends a request with an empty url and the referer 'NOREF'. SOHO records
			// the ARID, sends four zero version lines with no request object, and returns at once,
			// skipping the save, the sync thread and the sample bookmarks.
			if (FeatureFlags.isMonitoring()) {
				request = new RatingRequest();
				request.url = "";
				request.referer = "NOREF";
			} else if (FeatureFlags.isSoho()) {
				DeviceInfo.setArid(ConfigStore.common.getString("ARID"));
                final Rating client = new Rating();
                final String settings = "filter_version_m:0\r\n" +
                        "common_version_m:0\r\n" +
                        "bookmark_version_m:0\r\n" +
                        "except_authority_version:0\r\n";
                return client.sendRating(null, settings);
			}

			final Rating client = new Rating();
			String settings = "app_category_filter_version_m:0\r\n" + "common_version_m:0\r\n";
			// A failed rating request ends the task with false before the common store is saved.
			if (!client.sendRating(request, settings)) {
				return false;
			}

			// Blocker更新を行う
			ConfigStore.common.save();
			final Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (!AppWatcher.getInstance().syncAll(true)) {
						NWJobService.schedule(activity, 1, -1L);
					}
				}
			});
			thread.start();

			if (FeatureFlags.hasSampleBookmarks()) {
				// サンプルデータ
				final String[] sampleData = mContext.getResources().getStringArray(R.array.sample_bookmarks);
				final ContentResolver cr = mContext.getContentResolver();
				// The array is read as pairs, element i and i+1. Each pair is removed or added
				// depending on AppUtil.shouldRemoveSampleBookmarks().
				for (int i = 0; i < sampleData.length; i += 2) {
					if (AppUtil.shouldRemoveSampleBookmarks()) {
						Bookmarks.removeFromBookmarks(null, cr, sampleData[i + 1],
								sampleData[i]);
					} else {
						Bookmarks.addBookmark(null, cr, sampleData[i + 1],
								sampleData[i], null, null);
					}
				}
			}
		} else if (FeatureFlags.needsPermission()) {
			resetSettings();
		}
		return true;
	}

	/**
	 * Returns this so the call can be chained before execution. A non-null value keeps
	 * doInBackground from reading CookieManager.
	 */
	public ArsClientInitTask saveCookies(String cookie) {
		cookies = cookie;
		return this;
	}

	@Override
	protected void onPostExecute(Boolean isSuccess) {
		super.onPostExecute(isSuccess);

		// Only the permission build reacts, and only on success, by calling handlePermission(true)
		// on the activity given to the constructor.
		if (FeatureFlags.needsPermission() && isSuccess) {
			activity.handlePermission(true);
		}
	}
}
