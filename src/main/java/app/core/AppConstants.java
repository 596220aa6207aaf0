/*
 * Holds the key strings the stores are read and written under: server option keys, other store
 * keys, common-store keys built on CommonSettings.commonSetPrefix, and the support report's keys.
 * Several report keys are aliases that hold the same string as a store key, so the report prints
 * the value stored under that key. The strings are the contract with the saved files and the
 * server, so renaming one leaves any value saved under the old name unread. PASSWORD_HASH_KEY is
 * picked once, when the class loads, from the edition; setting FeatureFlags.edition afterwards
 * does not change it.
 */
package app.core;

/**
 * Key names of the stores. The option keys are the names the rating server sends its options
 * under.
 */
public class AppConstants {
    // Server options (options store)
    public static final String OPTIONS_VERSION = "options_version";
    /**
     * Every option key starts with this prefix, including the filter, filter list and location
     * prefixes below, so a match on it alone takes in all of them.
     */
    public static final String OPTIONS_PREFIX = "option_";
    public static final String FILTER_PREFIX = "option_filter_";
    /**
     * This starts with FILTER_PREFIX, so a key such as option_filter_list_x also matches
     * FILTER_PREFIX; test the longer prefix first when telling the two apart.
     */
    public static final String FILTER_LIST_PREFIX = "option_filter_list_";
    public static final String LOCATION_PREFIX = "option_location_";
    public static final String SAVE_FORM_DATA = "option_save_form_data";
    public static final String ACCEPT_COOKIES = "option_accept_cookies";
    public static final String OFFICE_MODE = "option_office_mode";
    public static final String OFFICE_START = "option_office_start";
    public static final String OFFICE_END = "option_office_end";
    public static final String EXPIRE_DATE = "option_expire_date";
    public static final String USE_TIME_WEEK = "option_use_time_week";
    public static final String USE_TIME_DAY = "option_use_time_day";
    public static final String USE_TIME_DAY_SUB = "option_use_time_day_sub";
    public static final String USE_TIME_DAY_SUB_UNTIL = "option_use_time_day_sub_until";
    public static final String USE_HOURS = "option_use_hours";
    public static final String STOPPED_TIME_LIMIT = "option_stopped_time_limit";
    public static final String TIME_LIMIT = "option_time_limit";
    public static final String TIME_USE_LIMIT = "option_time_use_limit";
    public static final String TIME_USE = "option_time_use";
    /** Browser reset: 1 turns it on (a reset at start); exit type 0 resets on stop, idle type 1 after the idle time (s). */
    public static final String RESET_STARTUP_TYPE = "option_reset_startup_type";
    public static final String RESET_EXIT_TYPE = "option_reset_exit_type";
    public static final String RESET_IDLE_TYPE = "option_reset_idle_type";
    public static final String RESET_IDLE_TIME = "option_reset_idle_time";
    public static final String NEW_TAB_TYPE = "option_new_tab_type";
    /** 1: an automatic reset closes the tabs as well. */
    public static final String RESET_MODE = "option_reset_mode";

    // Other store keys
    public static final String FILTER_VERSION_KEY = "filter_version_m";
    /** The provisioned password hash: builds that ask for permissions keep it as the cache. */
    public static final String PASSWORD_HASH_KEY = flags.FeatureFlags.needsPermission() ? "MANAGE_PASSWORD_CACHE" : "MANAGE_PASSWORD";
    // Common settings the server sends (common store), read under their server names
    public static final String SAFE_SEARCH_LEVEL_KEY = CommonSettings.commonSetPrefix + "safe_search_level";
    /**
     * Both safe search keys, like every common-store key below, are the server's name with
     * CommonSettings.commonSetPrefix in front, so a different prefix would move all of them to new
     * keys at once.
     */
    public static final String SAFE_SEARCH_ENABLED_KEY = CommonSettings.commonSetPrefix + "safe_search_enabled";
    /** Office check server and switch. */
    public static final String KEY_CHECK_OFFICE_HOST = CommonSettings.commonSetPrefix + "check_office_host";
    public static final String KEY_CHECK_OFFICE_PORT = CommonSettings.commonSetPrefix + "check_office_port";
    public static final String KEY_OFFICE_ENABLED = CommonSettings.commonSetPrefix + "office_enabled";
    public static final String KEY_FILTER_MODE = CommonSettings.commonSetPrefix + "filter_mode";
    public static final String KEY_SKIP_RETRY = CommonSettings.commonSetPrefix + "skip_retry";
    public static final String KEY_NEXT_SYNC_TIME = CommonSettings.commonSetPrefix + "next_sync_time";
    public static final String KEY_SOHO_EXCEPT_ENABLED = CommonSettings.commonSetPrefix + "soho_except_enabled";
    /**
     * Day keys are this prefix plus the day number 0 to 6, as filterKey19 to filterKey25 spell
     * out; filterKey19 is the Sunday schedule.
     */
    public static final String SCHEDULE_KEY_PREFIX = CommonSettings.commonSetPrefix + "schedule_";
    public static final String USAGE_KEY_PREFIX = CommonSettings.commonSetPrefix + "usage_";
    public static final String KEY_GROUP_NAME = CommonSettings.commonSetPrefix + "group_name";
    public static final String KEY_TIME_LIMIT_ENABLED = CommonSettings.commonSetPrefix + "time_limit_enabled";
    public static final String KEY_TIME_LIMIT_PREFIX = CommonSettings.commonSetPrefix + "time_limit_";
    public static final String KEY_DEVICE_NAME_UNSET = CommonSettings.commonSetPrefix + "device_name_unset";
    /**
     * These two use the same common-store prefix as the KEY_ constants despite their different
     * naming, so they are kept in the same store.
     */
    public static final String categoryMaskKey = CommonSettings.commonSetPrefix + "category_mask";
    public static final String loginEnabledKey = CommonSettings.commonSetPrefix + "login_enabled";

    // settings: keys of the support report (SupportUtil), each printed as "key:value"
    // Privacy and automatic reset sections
    public static final String pluginKey1 = "plugin_setting_1";
    public static final String pluginKey2 = "plugin_setting_2";
    public static final String pluginKey3 = "plugin_setting_3";
    public static final String autoInitKey1 = "auto_init_setting_1";
    public static final String autoInitKey2 = "auto_init_setting_2";
    public static final String autoInitKey3 = "auto_init_setting_3";
    public static final String autoInitKey4 = "auto_init_setting_4";
    public static final String autoInitKey5 = "auto_init_setting_5";
    public static final String autoInitKey6 = "auto_init_setting_6";
    public static final String autoInitKey7 = "auto_init_setting_7";
    public static final String autoInitKey8 = "auto_init_setting_8";
    // Environment section
    public static final String envKey1 = "env_setting_1";
    public static final String envKey2 = "env_setting_2";
    public static final String envKey3 = "env_setting_3";
    // Filter exceptions: the SOHO exception switch that UrlPolicy reads
    public static final String exceptKey = KEY_SOHO_EXCEPT_ENABLED;
    // Canceller (office check) server: its switch, host and port as OfficeChecker reads them
    public static final String carrierKey1 = KEY_OFFICE_ENABLED;
    /**
     * carrierKey1 to carrierKey3 hold the same strings as the office switch, host and port keys,
     * so the report shows exactly what the office check reads. Each alias has to stay below the
     * key it copies, because Java rejects a forward reference to a static field in an initializer.
     */
    public static final String carrierKey2 = KEY_CHECK_OFFICE_HOST;
    public static final String carrierKey3 = KEY_CHECK_OFFICE_PORT;
    // D-contents: the update time sent as d_contents_update_time in filter updates
    public static final String dContentsKey = "d_contents_update_time";
    // Filter section: filter mode, next sync time (long), the week's schedules (19-25) and
    // usage limits (28-34), by day 0 = Sunday .. 6 = Saturday; the others by number
    public static final String filterKey1 = KEY_FILTER_MODE;
    /**
     * filterKey1 and filterKey11 reuse the filter mode and next sync keys, so the report reads the
     * live values; the literal filter_setting_n keys between them are separate entries.
     */
    public static final String filterKey2 = "filter_setting_2";
    public static final String filterKey3 = "filter_setting_3";
    public static final String filterKey4 = "filter_setting_4";
    public static final String filterKey5 = "filter_setting_5";
    public static final String filterKey6 = "filter_setting_6";
    public static final String filterKey7 = "filter_setting_7";
    public static final String filterKey8 = "filter_setting_8";
    public static final String filterKey9 = "filter_setting_9";
    public static final String filterKey10 = "filter_setting_10";
    public static final String filterKey11 = KEY_NEXT_SYNC_TIME;
    public static final String filterKey12 = "filter_setting_12";
    public static final String filterKey13 = "filter_setting_13";
    public static final String filterKey14 = "filter_setting_14";
    public static final String filterKey15 = "filter_setting_15";
    public static final String filterKey16 = "filter_setting_16";
    public static final String filterKey17 = "filter_setting_17";
    public static final String filterKey18 = "filter_setting_18";
    /**
     * SCHEDULE_KEY_PREFIX plus "0" is the Sunday schedule; each following key adds one day, up to
     * "6" for Saturday at filterKey25.
     */
    public static final String filterKey19 = SCHEDULE_KEY_PREFIX + "0";
    public static final String filterKey20 = SCHEDULE_KEY_PREFIX + "1";
    public static final String filterKey21 = SCHEDULE_KEY_PREFIX + "2";
    public static final String filterKey22 = SCHEDULE_KEY_PREFIX + "3";
    public static final String filterKey23 = SCHEDULE_KEY_PREFIX + "4";
    public static final String filterKey24 = SCHEDULE_KEY_PREFIX + "5";
    public static final String filterKey25 = SCHEDULE_KEY_PREFIX + "6";
    public static final String filterKey26 = "filter_setting_26";
    public static final String filterKey27 = "filter_setting_27";
    /**
     * The usage keys follow the same day numbering with USAGE_KEY_PREFIX: filterKey28 is day 0 and
     * filterKey34 is day 6.
     */
    public static final String filterKey28 = USAGE_KEY_PREFIX + "0";
    public static final String filterKey29 = USAGE_KEY_PREFIX + "1";
    public static final String filterKey30 = USAGE_KEY_PREFIX + "2";
    public static final String filterKey31 = USAGE_KEY_PREFIX + "3";
    public static final String filterKey32 = USAGE_KEY_PREFIX + "4";
    public static final String filterKey33 = USAGE_KEY_PREFIX + "5";
    public static final String filterKey34 = USAGE_KEY_PREFIX + "6";
    public static final String filterKey35 = "filter_setting_35";
    public static final String filterKey36 = "filter_setting_36";
    public static final String filterKey37 = "filter_setting_37";
    public static final String filterKey38 = "filter_setting_38";
}
