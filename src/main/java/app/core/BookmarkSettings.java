/*
 * Holds the bookmark preference key names, prefixed soho_ or ars3_ by edition, for a store backed
 * by bookmark_settings.dat.
 */
package app.core;

import flags.FeatureFlags;

public class BookmarkSettings extends SettingsStore{
    private final static String prefix = FeatureFlags.isSohoEdition()? "soho_" : "ars3_";

    public final static String bookmarkVersionKey  = prefix + "bookmark_version_m";
    public final static String bookmarkKeyPrefix   = prefix + "bookmark_";
    public final static String bookmarkCountKey    = prefix + "bookmark_count";
    /**
     * %03d zero-pads the index, so outside soho index 7 gives ars3_bookmark_data_007.
     */
    public final static String bookmarkDataKeyFormat = prefix + "bookmark_data_%03d";

    BookmarkSettings() {
        super("bookmark_settings.dat");
    }

}
