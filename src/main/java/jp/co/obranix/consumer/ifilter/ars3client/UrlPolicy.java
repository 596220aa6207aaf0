/*
 * Decides whether a page may load. checkAccess combines a short cancel timer, the weekday schedule
 * and daily usage limit from isWithinUsageTime, and the incoming block reason code into a blocked
 * flag and a status label. isUrlAllowed keeps per-edition lists of hosts and URL prefixes that
 * always pass. Policy values come from ConfigStore settings and prefs, the clock from
 * StrictTimeManager, and the office state from Browser.checkOffice. The checks also set the shared
 * AppContext flags needsCheck and checkPending, and may post a notification warning of a cut-off
 * within minutes.
 */
package jp.co.obranix.consumer.ifilter.ars3client;

import android.net.Uri;

import java.util.Calendar;

import app.core.AppConfig;
import app.core.AppConstants;
import app.core.AppContext;
import app.core.ConfigStore;
import app.core.DeviceInfo;
import flags.FeatureFlags;
import jp.co.obranix.consumer.ifilter.R;
import jp.co.obranix.consumer.ifilter.browser.Browser;
import jp.co.obranix.consumer.ifilter.util.AppUtil;
import jp.co.obranix.consumer.ifilter.util.Notifications;
import whitelist.WhitelistHosts;

public class UrlPolicy {
	/**
	 * Weekday keys run from 0 for Sunday, because Calendar.DAY_OF_WEEK counts from 1; Wednesday
	 * (4) therefore reads suffix 3.
	 */
	private static final String scheduleKeyFormat = AppConstants.SCHEDULE_KEY_PREFIX + "%d";
	private static final String usageKeyFormat = AppConstants.USAGE_KEY_PREFIX + "%d";

	private static String[] officeHosts = null;

	/**
	 * Matched by exact host equality only, so subdomains are not covered. Consulted only in
	 * cable-edition builds where AppUtil.isCableBuild() holds.
	 */
	private static final String[] cableHosts = {
		"www.cable-portal.example", "www2.cable-portal.example", "vod.cable-portal.example", "www.cable-corp.example", "faq.cable-portal.example",
		"faq.cable-isp.example", "cable-isp.example", "wm-f.cable-isp.example", "wm.cable-isp.example", "support.cable-isp.example",
		"contents2.ms.cable-home.example", "home.mcafee.com", "mobile.cable-corp.example", "wm-m.cable-isp.example",
		"cs.cable-portal.example", "cs.cable-isp.example", "c.cable-portal.example", "id.cable-isp.example", "news.cable-portal.example",
		"support.cable-portal.example", "information.cable-portal.example", "information.cable-isp.example", "secure.cable-corp.example", "campaign.example" };

	private static String schemePrefix = null;

	/**
	 * Returns {Boolean blocked, status label}. Precedence is fixed: a running cancel timer wins
	 * and reports reason 10 unblocked, and isWithinUsageTime is then not called at all. Next, a
	 * time limit forces reason 18 and blocked. Otherwise the incoming code decides. Example:
	 * reason 4 with no timer and time allowed gives {false, label for 4}.
	 */
	public static Object[] checkAccess(int blockReason) {
		Object[] result = new Object[2];
		boolean blocked = false;
		boolean cancelled = false;

		if (isCancelTimerRunning()){
			cancelled = true;
			blockReason = 10;
		}
		if (!cancelled && !isWithinUsageTime(false)) {
			blocked = true;
			blockReason = 18;
			// isWithinUsageTime sets needsCheck only when it allows, so the blocked case clears it
			// here.
			AppContext.needsCheck = false;
		}
		if (!cancelled && !blocked) {
			// Codes not listed in isBlockingCode count as blocked.
			blocked = isBlockingCode(blockReason);
		}

		result[0] = blocked;
		result[1] = AppUtil.getStatusLabel(blockReason);
		return result;
	}

	/**
	 * In isSoho builds, this is true when the office state is 2 (inside) or when the host of the
	 * fixed URL is on the exception list. Otherwise the shared AppContext.ratingAllowed flag
	 * decides.
	 */
	public static boolean isYoutubeAllowed() {
		if (FeatureFlags.isSoho() && (Browser.checkOffice.getState() == 2 || isSohoExceptUrl("http://www.youtube.com/"))) {
			return true;
		}

		return AppContext.ratingAllowed;
	}

	/**
	 * Exists only to run the constructor during static initialization. It must stay below
	 * officeHosts and schemePrefix, because their null initializers run in textual order and would
	 * otherwise overwrite what the constructor sets.
	 */
	private static UrlPolicy instance = new UrlPolicy();

	UrlPolicy() {
		if (FeatureFlags.isSoho()) {
			officeHosts = new String[] {
					"download.vendor-corp.example",
					"sec2.vendor-corp.example",
					"manage-console.example",
				};
		} else {
			officeHosts = new String[] {
					"www.vendor.example", "www.vendor-corp.example",
					"vendor.example", "vendor-corp.example", "download.vendor-corp.example", "sec2.vendor-corp.example", "manage-console.example"
				};
		}

		if (FeatureFlags.isSoho()) {
			String secureUrl = "";
			String scheme = Uri.parse(secureUrl).getScheme();
			schemePrefix = scheme == null ? secureUrl : secureUrl.substring(scheme.length() + 3);
		}
	}

	/**
	 * Returns false when the weekday schedule blocks the current quarter hour, or when, in filter
	 * mode 1, today's used minutes reach the weekday threshold. When updateUsageTime is set, it
	 * may also post a warning that a cut-off is near. Mode 0 allows at once and touches no flags.
	 */
	public static boolean isWithinUsageTime(boolean updateUsageTime) {
		int filterMode = ConfigStore.settings.getInt(AppConstants.KEY_FILTER_MODE);
		if (filterMode == 0) {
			return true;
		}

		if (FeatureFlags.isSoho()) {
			// SOHO版では「社内ネットワークからアクセス」の場合はフィルタリングしない
			if (Browser.checkOffice.getState() == 2) {
				AppContext.needsCheck = true;
				return true;
			}
		}
		else if (FeatureFlags.isOperatorEdition()) {
			// Operator edition always uses the mode 2 rules, so the mode 1 usage-limit checks
			// never run there.
			filterMode = 2;
		}

		// A zero KEY_SKIP_RETRY setting turns off the warning path below, whatever the argument
		// says.
		if (ConfigStore.settings.getInt(AppConstants.KEY_SKIP_RETRY) == 0) {
			updateUsageTime = false;
		}

		long milliNow = StrictTimeManager.getCurrentTime();
		// The stored sync time is in seconds. Schedule and usage limits apply only after it has
		// passed.
		long syncTime = ConfigStore.settings.getLong(AppConstants.KEY_NEXT_SYNC_TIME) * 1000;
		Calendar current = AppUtil.toCalendar(milliNow);

		boolean allowed = true;
		// USE_TIME is divided by 60 to give minutes; for example, 5400 gives 90.
		int usedMinutes = ConfigStore.prefs.getInt("USE_TIME") / 60;

		if (syncTime < milliNow) {
			String key = String.format(scheduleKeyFormat, current.get(Calendar.DAY_OF_WEEK) - 1);
			String schedule = ConfigStore.settings.getString(key);
			// The schedule has one character per 15-minute slot, and '1' means blocked. At 13:40
			// the index is (780 + 40) / 15 = 54. An empty schedule string blocks nothing.
			if (schedule.length() > 0 && schedule.charAt((current.get(Calendar.HOUR_OF_DAY) * 60 + current.get(Calendar.MINUTE)) / 15) == '1') {
				allowed = false;
			}

			if (allowed) {
				if (filterMode == 1) {
					String usageKey = String.format(usageKeyFormat, current.get(Calendar.DAY_OF_WEEK) - 1);
					int threshold = ConfigStore.settings.getInt(usageKey);
					// Example: a threshold of 120 with 125 minutes used reaches the limit, but it
					// blocks only if USE_TIME was last updated today.
					if (usedMinutes >= threshold) {
						long lastUpdate = ConfigStore.prefs.getLong("USE_TIME_LAST_UPDATE");
						Calendar last = AppUtil.toCalendar(lastUpdate);
						// The used minutes count only if the last update fell on the same day.
						if (current.get(Calendar.YEAR) == last.get(Calendar.YEAR) && current.get(Calendar.DAY_OF_YEAR) == last.get(Calendar.DAY_OF_YEAR)) {
							allowed = false;
						}
					}
				}
			}
		}

		// An allowed call sets needsCheck. A blocked call sets checkPending and turns the warning
		// off, so the warning below runs only on an allowed call while checkPending is still set
		// from before.
		if (allowed) {
			AppContext.needsCheck = true;
		}
		else {
			AppContext.checkPending = true;
			updateUsageTime = false;
		}


		if (updateUsageTime && AppContext.checkPending) {
			int minute;
			// Looks five minutes (300000 ms) ahead. Both counters start at 1440, the number of
			// minutes in a day, meaning nothing is due soon.
			long milliLater = milliNow + 300000L;
			Calendar later = AppUtil.toCalendar(milliLater);
			int minuteScheduledUntilNextEvent = 1440;
			int minuteAllowedUntilNextEvent = 1440;

			if (syncTime < milliLater) {
				String key = String.format(scheduleKeyFormat, later.get(Calendar.DAY_OF_WEEK) - 1);
				String schedule = ConfigStore.settings.getString(key);
				// Checks the schedule slot at the look-ahead time, but counts the minutes from the
				// current time.
				if (schedule.length() > 0 && schedule.charAt((later.get(Calendar.HOUR_OF_DAY) * 60 + later.get(Calendar.MINUTE)) / 15) == '1') {
					minute = current.get(Calendar.MINUTE);
					// Minutes until the next quarter hour, taken from now: minute 10 gives 5, minute
					// 44 gives 1.
					minuteScheduledUntilNextEvent = 15 - minute % 15;
				}

				if (filterMode == 1) {
					String usageKey = String.format(usageKeyFormat, later.get(Calendar.DAY_OF_WEEK) - 1);
					int threshold = ConfigStore.settings.getInt(usageKey);
					// On the same day of the month, the remaining minutes are threshold minus
					// used; for example, 120 - 117 = 3, which triggers a warning. If five minutes
					// ahead crosses midnight, the next day's threshold plus the minutes left in
					// this hour is used instead.
					minuteAllowedUntilNextEvent = current.get(Calendar.DAY_OF_MONTH) == later.get(Calendar.DAY_OF_MONTH)
							? threshold - usedMinutes
							: threshold + (60 - current.get(Calendar.MINUTE));

					// A negative remainder means the limit is already passed. The code then uses
					// the minutes until the sync time, rounded up (90500 ms gives 2) and capped at
					// 1440 when more than a day away. If the sync time has already passed, it uses
					// 1440.
					if (minuteAllowedUntilNextEvent < 0) {
						if (syncTime >= milliNow) {
							long milliRemaining = syncTime - milliNow;
							minuteAllowedUntilNextEvent = milliRemaining > 24 * 60 * 60 * 1000
									? 1440
									: (int) Math.ceil(milliRemaining / (1000.0 * 60));
						} else {
							minuteAllowedUntilNextEvent = 1440;
						}
					}
				}
			}

			// Warns when either event is under six minutes away. The schedule event is reported
			// only if it is strictly sooner, so a tie reports the usage limit. Clearing
			// checkPending afterwards limits this to one notification per pending cycle.
			if (minuteScheduledUntilNextEvent < 6
					|| minuteAllowedUntilNextEvent < 6) {
				int reason;
				String message;
				if (minuteScheduledUntilNextEvent < minuteAllowedUntilNextEvent) {
					minute = minuteScheduledUntilNextEvent;
					reason = R.string.info_ru_next_check_schedule_title;
					if ((FeatureFlags.isCableEdition() || FeatureFlags.isOperatorEdition()) && (filterMode == 2)) {
						message = AppUtil.getFormattedTextArg(R.string.info_ru_next_check_schedule_mode2, minute);
					} else {
						message = AppUtil.getFormattedTextArg(R.string.info_ru_next_check_schedule, minute);
					}
				}
				else {
					minute = minuteAllowedUntilNextEvent;
					reason = R.string.info_ru_next_check_sync;
					message = AppUtil.getFormattedTextArg(R.string.info_ru_next_check_use, minute);
				}

				String title = AppUtil.getFormattedText(reason, minute);
				Notifications.showNotification(title, message, true);
				AppContext.checkPending = false;
			}
		}

		return allowed;
	}

	/**
	 * Runs for 180000 ms (three minutes) after the stored timestamp: stored T with now at T +
	 * 100000 gives true. While running, it also sets needsCheck.
	 */
	public static boolean isCancelTimerRunning() {
		long now = StrictTimeManager.getCurrentTime();
		boolean running = ((ConfigStore.prefs.getLong("BLOCK_CANECL_TIMER") + 180000L) > now);
		if (running) {
			AppContext.needsCheck = true;
		}

		return running;
	}

	// refがprefixで始まり、かつprefixがホスト名の途中で終わっていないかを判断する
	private static boolean startsWithHost(String ref, String prefix) {
		if (!ref.startsWith(prefix)) {
			return false;
		}
		// A prefix that contains '/' already includes a path, so a plain prefix match is enough.
		if (ref.length() == prefix.length() || prefix.indexOf('/') >= 0) {
			return true;
		}
		// Otherwise the next character must end the host: ref "a.example.net/" against prefix
		// "a.example" fails on '.', while "a.example:8080" passes.
		char c = ref.charAt(prefix.length());
		return c == '/' || c == ':' || c == '?' || c == '#';
	}

	/**
	 * Returns false for each listed code and true for every other code. The cases need no break
	 * because each listed case sets the same value.
	 */
	private static Boolean isBlockingCode(int blockReason) {
		Boolean result = true;
		switch (blockReason) {
		case -98:
		case -50:
		case -9:
		case -8:
		case -6:
		case -5:
		case -4:
		case -3:
		case -2:
		case -1:
		case 2:
		case 4:
		case 9:
		case 10:
		case 12:
		case 32:
			result = false;
		}

		return result;
	}

	// for SOHO
	// URLがフィルタ除外URLかを判断する
	public static boolean isSohoExceptUrl(String url) {
		if (url == null) {
			return false;
		}

		int enabled = ConfigStore.settings.getInt(AppConstants.KEY_SOHO_EXCEPT_ENABLED);
		if (enabled == 1) {
			// Entries are stored in sohoPrefs as a count plus zero-padded keys, so index 7 reads
			// soho_except_authority_data_007. The parsed host must match exactly, case included,
			// so subdomains never match.
			int size = ConfigStore.sohoPrefs.getInt("soho_except_authority_count", 0);
			String authority = Uri.parse(url).getHost();
			for (int i = size - 1; i >= 0; i--) {
				String key = String.format("soho_except_authority_data_%03d", i);
				String exceptAuthority = ConfigStore.sohoPrefs.getString(key);
				if (exceptAuthority.equals(authority)) {
					return true;
				}
			}
		}

		return false;
	}

	// URLがフィルタ除外URLかを判断する
	public static boolean isUrlAllowed(String url) {
		// Returns true only on an explicit match. Checks run in order: the app's own hosts, the
		// partner host, the office hosts, then the lists for the current edition. Cable-edition
		// builds with a nonzero specialMode let every non-empty URL through.
		if (url == null || url.length() < 1) {
			return false;
		}
		if (FeatureFlags.isCableEdition() && AppContext.specialMode != 0) {
			return true;
		}

		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		String scheme = uri.getScheme();
		// Only http and https URLs that have a host and no user-info part can pass.
		if (scheme == null || scheme.length() < 1) {
			return false;
		} else if (host == null || host.length() < 1) {
			return false;
		}
		else if (!(scheme.equals("http") || scheme.equals("https"))) {
			return false;
		}
		else if (uri.getUserInfo() != null) {
			return false;
		}

		String ref = url.substring(scheme.length() + 3);

		if (startsWithHost(ref, AppConfig.secureHost) || startsWithHost(ref, AppConfig.host)) {
			return true;
		}

		if (FeatureFlags.isCableEdition() && FeatureFlags.isIspPortalEnabled()) {
			if (startsWithHost(ref, AppConfig.partnerHost)) {
				return true;
			}
		}

		if (!FeatureFlags.isOperatorEdition()) {
			// Exact host match; this list is skipped in operator edition.
			for (String officeHost : officeHosts) {
				if (host.equals(officeHost)) {
					return true;
				}
			}
		}

		// The cable edition decides everything inside this block and returns false when nothing
		// matches, so the isSoho and operator lists below never apply to it.
		if (FeatureFlags.isCableEdition()) {
			if (AppUtil.isCableBuild()) {
				for (String cableHost : cableHosts) {
					if (host.equals(cableHost)) { return true; }
				}
			}

			// Google Playは無条件
			if (ref.startsWith("market.android.com/details?id=jp.co.obranix.consumer.ifilter")
				|| ref.startsWith("play.google.com/store/apps/details?id=jp.co.obranix.consumer.ifilter")
				|| ref.startsWith("checkout.google.com/files/privacy.html")
				|| ref.startsWith("market.android.com/support/bin/answer.py?answer=")
				|| ref.startsWith("support.google.com/googleplay/")
				|| ref.startsWith("www.payment-engine.example/vendor/")
				|| ref.startsWith("www.payment-solution.example/vendor/"))
			{
				return true;
			}

			// The carrier-specific lists below apply only when carrier mode is on.
			if (!FeatureFlags.isCarrierMode()) {
				return false;
			}

			// The carrier name string selects one list. One list matches exact hosts plus one
			// prefix, one matches a domain and all its subdomains (equals plus endsWith with a
			// leading dot), and one matches URL prefixes.
			if (DeviceInfo.getCarrier().equals("docomo")) {
				if (ref.startsWith("payment1.spmode.ne.jp/smph/payment/") ||
						host.equals("payment1.smt.docomo.ne.jp") ||
						host.equals("i.mydocomo.com") ||
						host.equals("cfg.smt.docomo.ne.jp") ||
						host.equals("spmode.ne.jp") ||
						host.equals("id.smt.docomo.ne.jp")) {
					return true;
				}
			} else if (DeviceInfo.getCarrier().equals("au")) {
				if (host.equals("au.com") || host.endsWith(".au.com") ||
						host.equals("auone.jp") || host.endsWith(".auone.jp") ||
						host.equals("kddi.com") || host.endsWith(".kddi.com") ||
						host.equals("wow-s.jp") || host.endsWith(".wow-s.jp")) {
					return true;
				}
			}
			else if (DeviceInfo.getCarrier().equals("softbank")) {
				if (ref.startsWith("id.my.mobile-carrier.example/") ||
						ref.startsWith("attribute.id.my.mobile-carrier.example/") ||
						ref.startsWith("purchase.id.my.mobile-carrier.example/") ||
						ref.startsWith("po.id.my.mobile-carrier.example/") ||
						ref.startsWith("entitlement.l.mobile-carrier-net.example/") ||
						ref.startsWith("my.mobile-carrier.example/") ||
						ref.startsWith("www.mobile-carrier.example/") ||
						ref.startsWith("mb.mobile-carrier.example/") ||
						ref.startsWith("faq.mb.mobile-carrier.example/") ||
						ref.startsWith("www.customerservice1.mb.mobile-carrier.example/") ||
						ref.startsWith("www.mobile-carrier-corp.example/") ||
						ref.startsWith("www.email.mobile-carrier-net.example/")
					) {
					return true;
				}
			}
			return false;
		}

		if (FeatureFlags.isSoho()) {
			// Uses startsWithHost so that the prefix cannot match a longer host name.
			if (schemePrefix != null && startsWithHost(ref, schemePrefix)) {
				return true;
			}
		} else if (FeatureFlags.isOperatorEdition()) {
			// ホワイトリストに含まれるドメイン
			for (String whiteHost : WhitelistHosts.hosts) {
				if (host.equals(whiteHost)) {
					return true;
				}
			}

			// startsWith entries let through any deeper path. equals entries let through only that
			// exact page, not even the same page with a query string added.
			if (ref.startsWith("setup-guide.example/") ||
					ref.startsWith("www.mobile-carrier.example/mobile/service/filtering/") ||
					ref.startsWith("c.mb.mobile-carrier.example/") ||
					ref.startsWith("www.mobile-carrier.example/mobile/info/personal/news/") ||
					ref.equals("www.mobile-carrier.example/corp/group/mobile/privacy/policy/") ||
					ref.equals("www.mobile-carrier.example/mobile/support/contact/general/") ||
					ref.equals("mb.mobile-carrier.example/mb/shared/pdf/service/smartphone_safety/term_of_smartphone_safety.pdf") ||
					ref.equals("cdn.mobile-carrier.example/mobile/set/data/service/sp_safety/price/pdf/smartphone_safety_legal.pdf") ||
					ref.equals("cdn.mobile-carrier.example/mobile/set/common/pdf/service/filtering/anshin-filter/apply/sp_anshin-filter.pdf") ||
					ref.equals("www.mobile-carrier.example/mobile/set/common/pdf/service/filtering/anshin-filter/apply/sp_anshin-filter.pdf") ||
					ref.equals("mb.mobile-carrier.example/mb/r/sp_safety/") ||
					ref.equals("www.mobile-carrier.example/mb/r/sp_safety/") ||
					ref.equals("www.mobile-carrier.example/mobile/service/sp_safety/") ||
					ref.startsWith("www.sub-brand.example/service/sp_safety/") ||
					ref.startsWith("www.online-brand.example/service/filter/sp_safety/") ||
					ref.startsWith("www.mobile-carrier.example/privacy/contact/carrier-policy/")
			) {
				return true;
			}
		}

		return false;
	}
}
