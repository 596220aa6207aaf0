/*
 * Derives every build flag from the edition string each time it is called. base() takes the part
 * before the first dot and isVariant the suffix, and each flag is a fixed mix of edition tests, so
 * a test that sets edition changes all of them at once. The state checks read AppUtil or the
 * default shared preferences instead, and the preference checks report false while
 * AppContext.context is null.
 */
package flags;

import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import app.core.AppContext;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

/**
 * Build flags. Editions, variants and device classes derive from one setting, edition
 * ("consumer", "soho", "carrier", "cable" or "operator", optionally followed by ".partner",
 * ".mb" or ".shop"); states read what the code stores for them.
 */
public class FeatureFlags {
    /** The edition this package is: the consumer edition. Tests may set another. */
    public static String edition = "consumer";

    /** Billing test mode: a purchase is taken without a store. */
    public static boolean isTestMode = false;

    /** Key of the office check's encryption, kept outside the code; null when there is none. */
    public static String cryptionKey = null;

    private static String base() {
        // For "soho.partner" this gives "soho"; with no dot it gives the whole string, so
        // "consumer" stays "consumer".
        int dot = edition.indexOf('.');
        return dot < 0 ? edition : edition.substring(0, dot);
    }

    private static boolean isVariant(String variant) {
        // Matches only a dot-led suffix: "carrier.mb" is the mb variant, while an edition of just
        // "mb" is not.
        return edition.endsWith("." + variant);
    }

    // Editions
    public static boolean isConsumerEdition() { return base().equals("consumer"); }
    public static boolean isConsumer() { return isConsumerEdition(); }
    public static boolean isSohoEdition() { return base().equals("soho"); }
    public static boolean isSoho() { return isSohoEdition(); }
    public static boolean isCarrierEdition() { return base().equals("carrier"); }
    public static boolean isCarrierMode() { return isCarrierEdition(); }
    public static boolean isCableEdition() { return base().equals("cable"); }
    /**
     * An unknown base such as "demo" matches none of the five editions, so every is...Edition test
     * is false and flags built from negations, like isEnabled, come out true.
     */
    public static boolean isOperatorEdition() { return base().equals("operator"); }
    /** The consumer and carrier editions; UseTimeTask takes the filter and video editions as none. */
    public static boolean isArsClient() { return !isFilterEdition() && !isVideoEdition(); }
    /** The settings screen's SOHO branches (office check, group name); Retail is the consumer edition. */
    public static boolean isArsEdition() { return isSohoEdition(); }
    public static boolean isRetailEdition() { return isConsumerEdition(); }
    public static boolean isFilterEdition() { return isSohoEdition(); }
    public static boolean isVideoEdition() { return isCableEdition() || isOperatorEdition(); }
    public static boolean isBrowserEdition() { return isEnabled(); }
    public static boolean isBlockerEdition() { return isConsumerEdition() || isCarrierEdition(); }
    public static boolean isDeviceAdminEdition() { return isConsumerEdition() || isCarrierEdition(); }
    public static boolean isTelMonitoringEdition() { return isCarrierEdition(); }
    public static boolean isOptionLicense() { return isCarrierEdition(); }

    // Variants
    public static boolean isPartnerVariant() { return isVariant("partner"); }
    /**
     * Variant and edition are independent: "soho.shop" is both the soho edition and the shop
     * variant.
     */
    public static boolean isMbVariant() { return isVariant("mb"); }
    public static boolean isShopVariant() { return isVariant("shop"); }

    // Features of an edition
    public static boolean hasMonitoring() { return isConsumerEdition() || isCarrierEdition(); }
    public static boolean hasTemporaryUnblock() { return isConsumerEdition(); }
    public static boolean hasLicensePeriod() { return isConsumerEdition() || isCarrierEdition(); }
    /**
     * True for every edition but soho, unknown ones included.
     */
    public static boolean hasNotifications() { return !isSohoEdition(); }
    public static boolean hasSampleBookmarks() { return isConsumerEdition(); }
    public static boolean isImportantChannelOnly() { return isCableEdition() || isOperatorEdition(); }
    /**
     * AppConstants.PASSWORD_HASH_KEY evaluates this once when that class loads, so changing
     * edition afterwards does not move the password key.
     */
    public static boolean needsPermission() { return isConsumerEdition(); }
    public static boolean isCategoryEnabled() { return !isSohoEdition(); }
    public static boolean hasNoneCategory() { return isCableEdition() || isOperatorEdition(); }
    public static boolean isIspPortalEnabled() { return isCableEdition(); }
    public static boolean isDebugMenuEnabled() { return isConsumerEdition(); }
    public static boolean isUpdateNotificationEnabled() { return isCarrierEdition(); }
    public static boolean isAppListManualUpdateEnabled() { return isConsumerEdition() || isCarrierEdition(); }
    public static boolean isCallBlockingEnabled() { return isCarrierEdition() || isConsumerEdition(); }
    public static boolean isUpdateEnabled() { return isCarrierEdition(); }
    public static boolean isVpnMode() { return isSohoEdition(); }
    public static boolean isDownloadDisabled() { return isCableEdition() || isOperatorEdition(); }
    public static boolean isPrivileged() { return isCarrierEdition(); }

    // Device classes: carrier builds run on the carrier's older devices.
    public static boolean isLegacy() { return isCarrierEdition(); }
    public static boolean isLegacyDevice() { return isLegacy(); }
    /**
     * Every edition but carrier is modern, so isModernDevice is true only for soho, cable and
     * operator: consumer is modern but has call blocking.
     */
    public static boolean isModern() { return !isLegacy(); }
    /** Editions with call blocking are not: Permissions asks them for the call-handling permissions. */
    public static boolean isModernDevice() { return isModern() && !isCallBlockingEnabled(); }
    /** The carrier's block screen (brand layout); the other editions use the accessibility one. */
    public static boolean isModernUi() { return isLegacy(); }
    /** The app list goes to the server in the editions that monitor. */
    public static boolean isSupported() { return hasMonitoring(); }
    /**
     * isManaged, isExtendedMode, isVpnMode and isFilterEdition are all the same soho test under
     * different names.
     */
    public static boolean isManaged() { return isSohoEdition(); }
    public static boolean isPhoneLayout() { return !isSohoEdition(); }
    public static boolean isRestrictedMode() { return isCarrierEdition() || isSohoEdition(); }
    public static boolean isExtendedMode() { return isSohoEdition(); }
    /**
     * Primary and secondary split the editions the same way as legacy and modern: carrier is
     * primary and every other edition is secondary.
     */
    public static boolean isPrimaryMode() { return isLegacy(); }
    public static boolean isSecondaryMode() { return isModern(); }
    public static boolean isAccessibilityMode() { return isModern(); }
    public static boolean useAlternateMessage() { return isCarrierEdition(); }
    /** The browser screens filter pages in every edition but the carrier's blocker-only one. */
    public static boolean isEnabled() { return !isCarrierEdition(); }
    public static boolean isBrowserMode() { return isEnabled(); }
    /**
     * True only in the carrier edition, the one edition where isEnabled is false.
     */
    public static boolean isFilterMode() { return !isBrowserMode(); }

    public static boolean hasTelephony() {
        // A null context gives false instead of a crash, so this can run before the Application
        // sets it.
        return AppContext.context != null
                && AppContext.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    // States
    public static boolean isLicensed() { return AppUtil.hasLicense(); }
    /** One of the family's monitoring switches (web, telephone, location) is on. */
    public static boolean isMonitoring() {
        // Until the context is set, no monitoring is reported; each switch counts as off unless it
        // is stored as true.
        if (AppContext.context == null) return false;
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.context);
        return sp.getBoolean("monitoring_web", false) || sp.getBoolean("monitoring_tel", false)
                || sp.getBoolean("monitoring_location", false);
    }
    /** Filter mode stored by the server options: 0 standard, 1 manage, 2 cache. */
    public static boolean isStandardMode() { return AppUtil.getFilterMode() == 0; }
    /**
     * All three modes compare the same AppUtil value, so for a given value at most one of them is
     * true, and any other number makes all three false.
     */
    public static boolean isManageMode() { return AppUtil.getFilterMode() == 1; }
    public static boolean isCacheMode() { return AppUtil.getFilterMode() == 2; }
    public static boolean isDebug() {
        // Off unless debug_mode is stored as true in the default preferences.
        return AppContext.context != null && PreferenceManager.getDefaultSharedPreferences(AppContext.context).getBoolean("debug_mode", false);
    }
}
