package app.core;

/**
 * Key names of the stores. The option keys are the names the rating server sends its options
 * under.
 */
public class AppConstants {
    // Server options (options store)
    public static final String OPTIONS_VERSION = "options_version";
    public static final String OPTIONS_PREFIX = "option_";
    public static final String FILTER_PREFIX = "option_filter_";
    public static final String FILTER_LIST_PREFIX = "option_filter_list_";
    public static final String LOCATION_PREFIX = "option_location_";
    public static final String SAVE_FORM_DATA = "option_save_form_data";
    public static final String ACCEPT_COOKIES = "option_accept_cookies";
    public static final String OFFICE_MODE = "option_office_mode";
    public static final String OFFICE_START = "option_office_start";
    public static final String OFFICE_END = "option_office_end";
    public static final String EXPIRE_DATE = "option_expire_date";
    public static final String AUTO_RESET = "option_auto_reset";
    public static final String RESET_ON_STOP = "option_reset_on_stop";
    public static final String IDLE_TIMEOUT = "option_idle_timeout";
    public static final String IDLE_RESET = "option_idle_reset";
    public static final String USE_TIME_WEEK = "option_use_time_week";
    public static final String USE_TIME_DAY = "option_use_time_day";
    public static final String USE_TIME_DAY_SUB = "option_use_time_day_sub";
    public static final String USE_TIME_DAY_SUB_UNTIL = "option_use_time_day_sub_until";
    public static final String USE_HOURS = "option_use_hours";
    public static final String STOPPED_TIME_LIMIT = "option_stopped_time_limit";
    public static final String TIME_LIMIT = "option_time_limit";
    public static final String TIME_USE_LIMIT = "option_time_use_limit";
    public static final String TIME_USE = "option_time_use";
    public static final String RESET_STARTUP_TYPE = "option_reset_startup_type";
    public static final String RESET_EXIT_TYPE = "option_reset_exit_type";
    public static final String RESET_IDLE_TYPE = "option_reset_idle_type";
    public static final String RESET_IDLE_TIME = "option_reset_idle_time";
    public static final String NEW_TAB_TYPE = "option_new_tab_type";
    public static final String RESET_MODE = "option_reset_mode";

    // Other store keys
    public static final String FILTER_VERSION_KEY = "filter_version_m";
    /** The provisioned password hash: builds that ask for permissions keep it as the cache. */
    public static final String PASSWORD_HASH_KEY = flags.FeatureFlags.needsPermission() ? "MANAGE_PASSWORD_CACHE" : "MANAGE_PASSWORD";
    public static final String SAFE_SEARCH_LEVEL_KEY = "safe_search_level";
    public static final String SAFE_SEARCH_ENABLED_KEY = "safe_search_enabled";
    /** Office check server and switch: common settings the server sends. */
    public static final String KEY_CHECK_OFFICE_HOST = CommonSettings.commonSetPrefix + "check_office_host";
    public static final String KEY_CHECK_OFFICE_PORT = CommonSettings.commonSetPrefix + "check_office_port";
    public static final String KEY_OFFICE_ENABLED = CommonSettings.commonSetPrefix + "office_enabled";
    public static final String KEY_FILTER_MODE = "filter_mode";
    public static final String KEY_SKIP_RETRY = "skip_retry";
    public static final String KEY_NEXT_SYNC_TIME = "next_sync_time";
    public static final String KEY_SOHO_EXCEPT_ENABLED = "soho_except_enabled";
    public static final String SCHEDULE_KEY_PREFIX = "schedule_";
    public static final String USAGE_KEY_PREFIX = "usage_";
    public static final String KEY_GROUP_NAME = "group_name";
    public static final String KEY_TIME_LIMIT_ENABLED = "time_limit_enabled";
    public static final String KEY_TIME_LIMIT_PREFIX = "time_limit_";
    public static final String KEY_DEVICE_NAME_UNSET = "device_name_unset";
    public static final String categoryMaskKey = "category_mask";
    public static final String loginEnabledKey = "login_enabled";
}
