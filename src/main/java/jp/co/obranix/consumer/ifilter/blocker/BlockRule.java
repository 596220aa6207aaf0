/*
 * Plain data holder for one app's rule: the store fills the public fields, and the accessors read
 * the flag bits and the package-private category and usage fields.
 */
package jp.co.obranix.consumer.ifilter.blocker;

/**
 * One app's rule, as AppInfoStore keeps it. state is the block type AppWatcher starts from: 0
 * blocked, 2 allowed, 3 decided by the app's categories, 5 not yet rated. flags: 0x1 extra
 * warning, 0x2 protected by system protection, 0x4 always allowed, 0x8 a browser, 0x10 a system
 * app, bits 8 and up permission groups (see PermissionWarningActivity).
 */
public class BlockRule {
    public static final long FLAG_PROTECTED = 0x2L;
    public static final long FLAG_WHITELISTED = 0x4L;
    public static final long FLAG_BROWSER = 0x8L;
    public static final long FLAG_SYSTEM = 0x10L;

    /** Package name. */
    public String appId;
    /** App label. */
    public String name;
    /**
     * The bit set described above; the FLAG_ constants name the bits the accessors test.
     */
    public long flags;
    /** Block type. */
    public int state;
    /** The user allowed the app's permissions: no permission warning. */
    public boolean enabled;
    /** The same package and label, for the permission list. */
    public String packageName;
    public CharSequence className;
    /** Category codes (32 and up), empty when the app has none. */
    int[] categories = new int[0];
    /** Counts for the usage-time limit. */
    boolean usageLimited;
    /** Allowed whatever its categories. */
    boolean categoryAllowed;

    public boolean hasCategories() {
        // A null array, which code in the same package can assign, counts as no categories.
        return categories != null && categories.length > 0;
    }

    public int[] getCategoryCodes() {
        // Returns the array itself, so a caller's changes show in the rule.
        return categories;
    }

    public boolean isSystemProtected() {
        return (flags & FLAG_PROTECTED) != 0;
    }

    public boolean isWhitelisted() {
        return (flags & FLAG_WHITELISTED) != 0;
    }

    public boolean isUsageLimited() {
        return usageLimited;
    }

    public boolean isAllowedByCategory() {
        return categoryAllowed;
    }

    /** A blocked browser is not shown a block screen: the filtering browser opens instead. */
    public boolean isBrowser() {
        return (flags & FLAG_BROWSER) != 0;
    }

    /** One line of the support report's app list. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Example: a browser with flags 0x8 and categories 32 and 40 ends in
        // ",flags=0x8,...,categories=32/40". Categories are joined with '/' so the line stays
        // comma-separated.
        sb.append(appId).append(',').append(name).append(",state=").append(state)
                .append(",flags=0x").append(Long.toHexString(flags)).append(",enabled=").append(enabled)
                .append(",usage=").append(usageLimited).append(",categoryAllowed=").append(categoryAllowed)
                .append(",categories=");
        // A null array prints nothing after "categories=".
        for (int i = 0; categories != null && i < categories.length; i++) {
            if (i > 0) sb.append('/');
            sb.append(categories[i]);
        }
        return sb.toString();
    }
}
