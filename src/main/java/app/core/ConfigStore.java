/*
 * Exposes the app's stores as shared singletons: one CommonSettings, the options file, the
 * bookmarks and the SOHO exception file. Each group of names below points at the same object, so a
 * write through any alias is seen through all the others.
 */
package app.core;

/**
 * The app's key/value stores. Names that the code reads and writes the same keys under are one
 * store.
 */
public class ConfigStore {
    /** Provisioning, account, policy and usage values. */
    public static final CommonSettings common = new CommonSettings();
    /**
     * These are aliases of common, not copies: a value put through settings is read back through
     * prefs.
     */
    public static final CommonSettings instance = common;
    public static final CommonSettings INSTANCE = common;
    public static final CommonSettings settings = common;
    public static final CommonSettings prefs = common;
    public static final CommonSettings userSettings = common;
    public static final CommonSettings commonSettings = common;
    public static final CommonSettings account = common;
    public static final CommonSettings policy = common;
    public static final CommonSettings config = common;
    public static final CommonSettings generalSettings = common;
    public static final CommonSettings urlSettings = common;

    /** Server options. */
    public static final SettingsStore options = new SettingsStore("options.dat");

    /** Distributed bookmarks. */
    public static final BookmarkSettings bookmarks = new BookmarkSettings();
    public static final BookmarkSettings bookmarkSettings = bookmarks;

    /** Hosts excepted from filtering (SOHO). */
    public static final SettingsStore exceptAuthorities = new SettingsStore("except_authorities.dat");
    /**
     * Same object as exceptAuthorities, so all four names read and write except_authorities.dat.
     */
    public static final SettingsStore exceptSettings = exceptAuthorities;
    public static final SettingsStore sohoSettings = exceptAuthorities;
    public static final SettingsStore sohoPrefs = exceptAuthorities;
}
