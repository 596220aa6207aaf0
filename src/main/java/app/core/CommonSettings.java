/*
 * Names the common settings keys, each with an edition prefix, and backs them with a store in
 * common_settings.dat. Every load passes the stored ENCODE_KEY value to the browser's shared
 * arsCryption object, so that object receives the key only after the store has been read.
 */
package app.core;

import jp.co.obranix.consumer.ifilter.browser.Browser;

import flags.FeatureFlags;

public class CommonSettings extends SettingsStore {
	/**
	 * The prefix is "soho_" for the soho edition and "ars3_" for every other, so useDeviceAdminKey
	 * becomes ars3_commonset_use_device_admin outside soho.
	 */
	private final static String prefix = FeatureFlags.isSohoEdition()? "soho_" : "ars3_";

	public final static String commonVersionKey = prefix + "common_version";
	public final static String commonCountKey = prefix + "common_count";
	/**
	 * Most keys below spell out commonset_ themselves rather than using commonSetPrefix, so
	 * renaming this prefix does not change them.
	 */
	public final static String commonSetPrefix = prefix + "commonset_";
	public final static String useDeviceAdminKey = prefix + "commonset_use_device_admin";
	public final static String useSystemProtectKey = prefix + "commonset_use_system_protect";
	public final static String bookmarkEnableKey = prefix + "commonset_bookmark_enable";
	public final static String printEnableKey = prefix + "commonset_print_enable";
	public final static String clipboardEnableKey = prefix + "commonset_clipboard_enable";
	public final static String downloadEnableKey = prefix + "commonset_download_enable";
	public final static String checkIntervalKey = prefix + "commonset_check_interval";
	public final static String telHistoryKey = prefix + "commonset_tel_history";
	public final static String locationHistoryKey = prefix + "commonset_location_history";
	public final static String urlEditEnableKey = prefix + "commonset_url_edit_enable";
	public final static String untrustedSiteAccessEnableKey = prefix + "commonset_untrusted_site_access_enable";
	public final static String startpageEditEnableKey = prefix + "commonset_startpage_edit_enable";
	public final static String startpageUrlKey = prefix + "commonset_startpage_url";
	public final static String screenshotEnableKey = prefix + "commonset_screenshot_enable";
	public final static String popupBlockModeKey = prefix + "commonset_popup_block_mode";
	public final static String untrustedSiteAccessEnableVer2Key = prefix + "commonset_untrusted_site_access_enable_ver2";
	public final static String useDContentsKey = prefix + "commonset_use_d_contents";
	/** Server options under commonSetPrefix: "0" turns the service off. */
	public final static String SERVICE_ENABLED = commonSetPrefix + "service_enabled";
	public final static String BROWSER_UI = commonSetPrefix + "browser_ui";
	public final static String CONTENTS_SETTING = commonSetPrefix + "contents_setting";
	/** Above 0 turns location monitoring on. */
	public final static String MONITORING_LOCATION = commonSetPrefix + "monitoring_location";
	/** Key of the account id, in the provisioning cookie and in this store. */
	public final static String ACCOUNT_ID = "ACCOUNT_ID";

	CommonSettings() {
        super("common_settings.dat");
	}
	
	@Override
	public void load() {
		// super.load runs first so that getValue reads the freshly loaded data, and a reload also
		// refreshes the key.
		super.load();
		Browser.arsCryption.setEncodeKey(getValue("ENCODE_KEY"));	//キー値を保持
	}
}
