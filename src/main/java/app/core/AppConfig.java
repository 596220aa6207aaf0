/*
 * Builds the server URLs, content URIs and preference keys the app uses, choosing each value by
 * the edition and variant flags. Creating the single static instance runs the constructor. The
 * constructor sets hosts and path pieces, calls buildUrls for the secure-host signup and setup
 * pages, and then fills in the remaining per-edition URLs. All results live in public static
 * fields, so any access to the class triggers this work first. Fields that the current edition's
 * branches never assign stay null.
 */
package app.core;

import android.net.Uri;

import jp.co.obranix.consumer.ifilter.util.AppUtil;

import flags.FeatureFlags;

public class AppConfig {
	// Creating the instance fills in the static URLs below.
	private static AppConfig instance = new AppConfig();

	public static String loginUrl;

	public static String resetPasswordUrl;
	public static String customFlowUrl;
	public static String signupOkUrl;
	/**
	 * Every label is exactly five characters long, with trailing spaces on the shorter ones such
	 * as "DENY " and "AUTO ".
	 */
	public static final CharSequence statusLabels[] = {"DENY ", "TIMER", "ALLOW", "AUTO ", "BLACK", "NSYNC", "UNDEF"};
	public static final String productName = FeatureFlags.isSohoEdition() ? "ARS/SOHO" : "ARS/3.0";
	public static final String productCode = FeatureFlags.isSohoEdition() ? "soho" : "ars3";
	/**
	 * Evaluates to "soho_status" for soho and "ars3_status" otherwise.
	 */
	public static final String statusKey = productCode + "_status";
	public static String host;
	public static String androidEmptyPath;
	private static String androidPath;

	public static final String userAgent = FeatureFlags.isCarrierEdition() ? " i-filter/sbm-safety" : " i-filter/android";
	public static Uri bookmarksUri;
	public static Uri searchesUri;



	AppConfig() {
		scheme = "https://";
		carrierPrefix = "";
		// carrierPrefix keeps its trailing space, as in "MB ", and stays empty when neither
		// variant flag is set; if both flags are set, the MB check wins.
		if (FeatureFlags.isMbVariant()) {
			carrierPrefix = "MB ";
		} else if (FeatureFlags.isShopVariant()) {
			carrierPrefix = "SHOP ";
		}
		secureHost = "secure.vendor.example/";
		host = "webguard.example/";
		registerHost = "signup.vendor.example/";
		// partnerHost is set only for the consumer edition; everywhere else it stays null, and
		// every partner URL below concatenates it.
		if (FeatureFlags.isConsumerEdition()) {
			partnerHost = "partner.webguard.example/";
		}
		smphPath = "smph/";
		// Exactly one of androidEmptyPath and androidPath gets set: soho gets the empty path, and
		// every other edition gets smph_android/. loginUrl below picks whichever one was set.
		if (FeatureFlags.isSohoEdition()) {
			androidEmptyPath = ""; // Set empty path for soho android application.
		} else {
			androidPath = "smph_android/";
		}
		baseUrl = scheme + host;
		loginUrl = FeatureFlags.isSohoEdition() ? scheme + host + androidEmptyPath + "/login" : scheme + host + androidPath + "login";
		naviUrl = "http://" + host + "smph/android/navi/";
		// buildUrls reads scheme, secureHost, smphPath and partnerHost, so the call has to come
		// after they are assigned above.
		buildUrls();

		// The final else covers any build that is neither consumer nor soho, and those builds use
		// the third provider authority.
		if (FeatureFlags.isConsumerEdition()) {
			bookmarksUri = Uri.parse("content://jp.co.obranix.consumer.ifilter.browser.browserprovider/bookmarks");
			searchesUri = Uri.parse("content://jp.co.obranix.consumer.ifilter.browser.browserprovider/searches");
		} else if (FeatureFlags.isSohoEdition()) {
			bookmarksUri = Uri.parse("content://jp.co.obranix.business.ifilter.browser.browserprovider/bookmarks");
			searchesUri = Uri.parse("content://jp.co.obranix.business.ifilter.browser.browserprovider/searches");
		} else {
			bookmarksUri = Uri.parse("content://jp.softbank.mb.parentalcontrols.browserprovider/bookmarks");
			searchesUri = Uri.parse("content://jp.softbank.mb.parentalcontrols.browserprovider/searches");
		}

		// Consumer and carrier post to different endpoints under the same androidPath; any other
		// edition leaves both fields null.
		if (FeatureFlags.isConsumerEdition()) {
			sendAppInfoUrl = AppUtil.concat(scheme, host, androidPath, "setting_receive/send_appinfo_categorize");
			locationSettingUrl = AppUtil.concat(scheme, host, androidPath, "setting_receive/send_location_setting");
		} else if (FeatureFlags.isCarrierEdition()) {
			sendAppInfoUrl = AppUtil.concat(scheme, host, androidPath, "setting_receive/send_appinfo");
			locationSettingUrl= AppUtil.concat(scheme, host, androidPath, "setting_receive/send_historyinfo");
		}
		// These two are set for every edition and sit directly under host rather than under
		// androidPath.
		errorReportUrl = AppUtil.concat(scheme, host, "support/android/error_report_post.php");
		supportInfoUrl = AppUtil.concat(scheme,host, "support/android/support_info_post.php");

		if (FeatureFlags.isConsumerEdition() || FeatureFlags.isCarrierEdition()) {
			cancelAppUrl = AppUtil.concat(scheme, host, androidPath, "cancel_app/request");
		}

		// basePath carries no scheme, and builds that are neither soho nor carrier leave it null.
		if (FeatureFlags.isSohoEdition()) {
			basePath = AppUtil.concat(host, androidEmptyPath, "/");
		} else if (FeatureFlags.isCarrierEdition()) {
			basePath = AppUtil.concat(host, androidPath);
		}

		if (FeatureFlags.isConsumerEdition() || FeatureFlags.isCarrierEdition()) {
			clientVersionUrl = AppUtil.concat(scheme, host, androidPath, "setting_receive/send_client_version");
			// Partner URLs join partnerHost with a fixed android/ path instead of androidPath;
			// areaSelectUrl is a fixed absolute address.
			if (FeatureFlags.isPartnerVariant()) {
				sendAppInfoPartnerUrl = AppUtil.concat(scheme, partnerHost, "android/setting_receive/send_appinfo_categorize");
				locationSettingPartnerUrl = AppUtil.concat(scheme, partnerHost, "android/setting_receive/send_location_setting");
				cancelAppPartnerUrl = AppUtil.concat(scheme, partnerHost, "android/cancel_app/request");
				clientVersionPartnerUrl = AppUtil.concat(scheme, partnerHost, "android/setting_receive/send_client_version");
				naviPartnerUrl =AppUtil.concat(scheme, partnerHost, "android/navi/");
				areaSelectUrl = "https://cs.partner-isp.example/areaSelectiFilter?act=contentsRedirect&service=ifilter";
			}
		}
	}

	public static String licenseUpdateBeforeKey = "license_update_before";

	/**
	 * This method reads only static fields, so calling it again after changing scheme, secureHost
	 * or smphPath rebuilds these URLs. loginUrl, baseUrl and the other URLs built in the
	 * constructor are not rebuilt.
	 */
	public static void buildUrls() {
		baseSecureUrl = scheme + secureHost;
		// pathname is empty for soho and carrier and a fixed extra segment for any other edition;
		// it sits between secureHost and smphPath in each URL below.
		String pathname = FeatureFlags.isSohoEdition() || FeatureFlags.isCarrierEdition() ? "" : "ifilter/";

		if (FeatureFlags.isSohoEdition()) {
			// Soho paths begin with a slash after smphPath, while the consumer and carrier paths
			// below do not.
			signupUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/register/signup.php");
			signupSettingOkUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/register/signup.php", "?androidsettingok=1");
			purchasingUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/register/signup.php", "?purchasing");
			licenseUpdateDoneUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/register/signup.php", "?license_update_done");
			licenseUpdateDoneCarrierUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/register/signup.php", "?license_update_done_carrier");
			setupUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/register/setup.php");
			setupOkUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/register/setup.php", "?setupok=1");
			licenseUpdateApiUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "/api/license_update.php");
			// For soho, registerUrl points at the setup page with an invalid_license query,
			// whereas consumer points it at signup.php.
			registerUrl = setupUrl + "?invalid_license";
			setupUrlPrefix = setupUrl + "?";
		} else if (FeatureFlags.isConsumerEdition()) {
			signupSettingOkUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php", "?androidsettingok=1");
			purchaseErrorUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php", "?purchase_error");
			appSettingUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "setting/appsetting.php");
			registerUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php");
			deleteAccountAgreementUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php", "?del_account_agreement");
			if (FeatureFlags.isPartnerVariant()) {
				signupPartnerUrl = AppUtil.concat(scheme, partnerHost, "sec/", smphPath, "register/signup.php");
				signupSettingOkPartnerUrl = AppUtil.concat(scheme, partnerHost, "sec/", smphPath, "register/signup.php", "?androidsettingok=1");
				setupOkPartnerUrl = AppUtil.concat(scheme, partnerHost, "sec/", smphPath, "register/setup.php", "?setupok=1");
				appSettingPartnerUrl = AppUtil.concat(scheme, partnerHost, "sec/", smphPath, "setting/appsetting.php");
				setupPartnerUrlPrefix = AppUtil.concat(scheme, partnerHost, "sec/", smphPath, "register/setup.php?");
				deleteAccountPartnerUrl = AppUtil.concat(scheme, partnerHost, "sec/", smphPath, "register/signup.php", "?del_account_agreement");
			}
		} else if (FeatureFlags.isCarrierEdition()) {
			// Carrier uses the settingok=1 query instead of androidsettingok=1.
			signupSettingOkUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php", "?settingok=1");
			setupUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/setup.php");
			resetPasswordUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "support/resetpassword.php?from=android_settings_gate");
			customFlowUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "custom/customnewflow.php?act=7");
			signupOkUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php?signupok=1");
		}

		// The shared consumer and carrier URLs are assigned after the per-edition block, so any
		// edition-specific value set above for one of these same fields would be replaced here.
		// setupUrlPrefix ends in "setup.php?" so a query can be appended directly.
		if (FeatureFlags.isConsumerEdition() || FeatureFlags.isCarrierEdition()) {
			signupUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php");
			purchasingUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php", "?purchasing");
			licenseUpdateDoneUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php", "?license_update_done");
			licenseUpdateDoneCarrierUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/signup.php", "?license_update_done_carrier");
			setupOkUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/setup.php", "?setupok=1");
			licenseUpdateApiUrl = AppUtil.concat(scheme, secureHost, pathname, smphPath, "api/license_update.php");
			setupUrlPrefix = AppUtil.concat(scheme, secureHost, pathname, smphPath, "register/setup.php?");
		}
	}

	public static String tosAgreementAction = "sbm-anshin:agreement-tos";

	/**
	 * The key name is expire_serial for soho and license_update for every other edition.
	 */
	public static String expireSerialKey = FeatureFlags.isSohoEdition()? "expire_serial" : "license_update";

	/**
	 * None of the fields from here on has an initializer, so the values the constructor assigned
	 * to them survive static initialization.
	 */
	public static String secureHost;
	private static String smphPath;
	public static String registerHost;
	public static String partnerHost;
	public static String baseUrl;

	public static String sendAppInfoUrl;
	public static String sendAppInfoPartnerUrl;
	public static String cancelAppUrl;
	public static String cancelAppPartnerUrl;
	public static String baseSecureUrl;

	public static String licenseUpdateApiUrl;

	public static String naviUrl;
	public static String naviPartnerUrl;
	public static String errorReportUrl;
	public static String supportInfoUrl;

	public static String scheme;
	public static String carrierPrefix;

	public static String areaSelectUrl;

	public static String appSettingUrl;
	public static String appSettingPartnerUrl;
	public static String clientVersionUrl;
	public static String clientVersionPartnerUrl;

	public static String signupUrl;
	public static String signupPartnerUrl;
	public static String licenseUpdateDoneUrl;
	public static String licenseUpdateDoneCarrierUrl;
	public static String setupUrl;
	public static String setupOkUrl;

	public static String mbaAgreementAction = "sbm-anshin:agreement-mba";
	public static String signupSettingOkUrl;
	public static String signupSettingOkPartnerUrl;
	public static String registerUrl;
	public static String setupUrlPrefix;
	public static String setupPartnerUrlPrefix;
	public static String purchasingUrl;
	public static String locationSettingUrl;
	public static String locationSettingPartnerUrl;
	public static String deleteAccountAgreementUrl;
	public static String deleteAccountPartnerUrl;
	public static String purchaseErrorUrl;
	public static String setupOkPartnerUrl;
	public static String basePath;
}
