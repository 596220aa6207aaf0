/*
 * Keeps an SQLite table of launcher apps whose rows map to BlockRule objects. refresh() reconciles
 * the table with the installed launcher apps inside one transaction; it owns only the label, the
 * system-app flag and the permission bits, and leaves the rest of each row's flags and the other
 * columns alone. The setters change the enabled mark, the lookups read rows back sorted by label,
 * and buildUploadData turns every row into the form body of the app-list upload.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.AppContext;
import app.core.ConfigStore;

/**
 * The per-app rule database (SQLite, table apps, one row per launcher app). refresh() keeps the
 * rows in step with the installed apps; the block type, flags and categories of a row are the
 * server's, and new rows start as not yet rated (state 5), as AppWatcher treats an app it does
 * not know.
 */
public class AppInfoStore {
    private static final String TAG = "AppInfoStore";
    private static final String TABLE = "apps";
    /**
     * The order must match the indexes toRule reads, from 0 for package to 7 for categories.
     */
    private static final String[] COLUMNS = {"package", "label", "flags", "state", "enabled", "usage_limited", "category_allowed", "categories"};
    /**
     * The permissions behind each flag bit from 8 on, in the order PermissionWarningActivity names
     * the bits: bits 8 to 12 permission_items_privacy, 13 to 22 permission_items_device, 23 to 28
     * permission_items_system.
     */
    private static final String[][] PERMISSION_BITS = {
            {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
            {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
            {Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS},
            {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS},
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            {Manifest.permission.CAMERA},
            {Manifest.permission.RECORD_AUDIO},
            {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_PHONE_NUMBERS},
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO},
            {Manifest.permission.BODY_SENSORS},
            {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN},
            {Manifest.permission.CHANGE_WIFI_STATE},
            {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.NEARBY_WIFI_DEVICES},
            {Manifest.permission.INTERNET},
            {Manifest.permission.POST_NOTIFICATIONS},
            {Manifest.permission.SYSTEM_ALERT_WINDOW},
            {Manifest.permission.WRITE_SETTINGS},
            {Manifest.permission.REQUEST_INSTALL_PACKAGES},
            {Manifest.permission.BIND_DEVICE_ADMIN},
            {Manifest.permission.BIND_ACCESSIBILITY_SERVICE},
            {Manifest.permission.PACKAGE_USAGE_STATS},
    };
    /** The flags refresh() reads from the device: the system-app flag and the permission bits. */
    private static final long DEVICE_FLAGS = BlockRule.FLAG_SYSTEM | ((1L << PERMISSION_BITS.length) - 1) << 8;

    private final Context context;
    private final SQLiteOpenHelper helper;

    public AppInfoStore(Context context) {
        this.context = context;
        // Version 1 with an empty onUpgrade: the schema is created once and never migrated.
        helper = new SQLiteOpenHelper(context, "app_info.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The defaults give a new row state 5, the enabled mark off, usage limited,
                // categories not allowed and no categories; refresh() relies on them by inserting
                // only package, label and flags.
                db.execSQL("CREATE TABLE apps (package TEXT PRIMARY KEY, label TEXT, flags INTEGER NOT NULL DEFAULT 0,"
                        + " state INTEGER NOT NULL DEFAULT 5, enabled INTEGER NOT NULL DEFAULT 0,"
                        + " usage_limited INTEGER NOT NULL DEFAULT 1, category_allowed INTEGER NOT NULL DEFAULT 0,"
                        + " categories TEXT NOT NULL DEFAULT '')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Reads the columns by position in COLUMNS order. Categories are stored as a comma list: "3,
     * 12" becomes [3, 12] after trimming, and an empty string becomes an empty array. packageName
     * and className repeat appId and name.
     */
    private static BlockRule toRule(Cursor c) {
        BlockRule rule = new BlockRule();
        rule.appId = c.getString(0);
        rule.name = c.getString(1);
        rule.flags = c.getLong(2);
        rule.state = c.getInt(3);
        rule.enabled = c.getInt(4) != 0;
        rule.usageLimited = c.getInt(5) != 0;
        rule.categoryAllowed = c.getInt(6) != 0;
        String[] codes = c.getString(7).isEmpty() ? new String[0] : c.getString(7).split(",");
        rule.categories = new int[codes.length];
        // A code that is not a number throws NumberFormatException, which refresh() turns into -1.
        for (int i = 0; i < codes.length; i++) rule.categories[i] = Integer.parseInt(codes[i].trim());
        rule.packageName = rule.appId;
        rule.className = rule.name;
        return rule;
    }

    private ArrayList<BlockRule> query(String selection, String[] args) {
        ArrayList<BlockRule> rules = new ArrayList<>();
        // Rows come back ordered by label, and the cursor closes even when toRule throws.
        try (Cursor c = helper.getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "label")) {
            while (c.moveToNext()) rules.add(toRule(c));
        }
        return rules;
    }

    /** The rule of the package, or null when it has none. */
    public BlockRule findApp(String packageName) {
        // package is the primary key, so there is at most one row.
        ArrayList<BlockRule> rules = query("package = ?", new String[]{packageName});
        return rules.isEmpty() ? null : rules.get(0);
    }

    /** Sets the permission-allowed mark of one app; the number of rows changed. */
    public int setPermissionsAllowed(String packageName, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        // The enabled != ? condition leaves rows that already hold the value untouched, so the
        // count is 0 when nothing changes or the package has no row.
        return helper.getWritableDatabase().update(TABLE, values, "package = ? AND enabled != ?",
                new String[]{packageName, enabled ? "1" : "0"});
    }

    /** Sets the permission-allowed mark of every app; the number of rows changed. */
    public int setAllPermissionsAllowed(boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("enabled", enabled ? 1 : 0);
        // The same rule applies to all rows: only rows that differ are changed and counted.
        return helper.getWritableDatabase().update(TABLE, values, "enabled != ?", new String[]{enabled ? "1" : "0"});
    }

    public ArrayList<BlockRule> getAll() {
        return query(null, null);
    }

    /** The apps whose permission-allowed mark is the given one. */
    public ArrayList<BlockRule> getApps(boolean enabled) {
        // Matched against the 0 or 1 that the setters write.
        return query("enabled = ?", new String[]{enabled ? "1" : "0"});
    }

    /** The permission flag bits of the permissions the package requests. */
    private static long permissionFlags(PackageManager pm, String packageName) {
        long flags = 0;
        try {
            String[] requested = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Group i sets bit 8 + i when the package requests any of its permissions: a package
            // asking only for CAMERA, group 5, gets bit 13, which is 8192. A package with no
            // requested permissions gets 0.
            for (int i = 0; requested != null && i < PERMISSION_BITS.length; i++) {
                if (!Collections.disjoint(Arrays.asList(requested), Arrays.asList(PERMISSION_BITS[i]))) flags |= 1L << (8 + i);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gets no permission bits rather than failing the refresh.
            Log.d(TAG, "no package " + packageName);
        }
        return flags;
    }

    public String getLabel(String packageName) {
        BlockRule rule = findApp(packageName);
        return rule == null ? null : rule.name;
    }

    /**
     * Scans the installed launcher apps into the table: adds new ones, updates labels, the
     * system-app flag and the permission bits, deletes removed ones. Returns the number of rows
     * changed, or -1 on failure.
     * AppContext.dbState is 1 while it runs.
     */
    public int refresh() {
        // Set before any work and cleared in the finally below, so it drops back to 0 on success
        // and failure alike.
        AppContext.dbState = 1;
        try {
            PackageManager pm = context.getPackageManager();
            // Only packages with a launcher activity count as installed; a package that loses its
            // last one is deleted from the table.
            List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
            Map<String, ApplicationInfo> installed = new HashMap<>();
            for (ResolveInfo info : infos) {
                // Several launcher activities of one package collapse into one entry.
                if (info.activityInfo != null) installed.put(info.activityInfo.packageName, info.activityInfo.applicationInfo);
            }
            SQLiteDatabase db = helper.getWritableDatabase();
            int changed = 0;
            // One transaction covers the whole pass: an exception skips setTransactionSuccessful,
            // so endTransaction rolls back every insert, update and delete, and the method returns
            // -1.
            db.beginTransaction();
            try {
                Map<String, BlockRule> known = new HashMap<>();
                for (BlockRule rule : getAll()) known.put(rule.appId, rule);
                for (Map.Entry<String, ApplicationInfo> e : installed.entrySet()) {
                    ApplicationInfo ai = e.getValue();
                    // With no ApplicationInfo, the package name stands in as the label and the
                    // system flag stays off.
                    String label = ai == null ? e.getKey() : pm.getApplicationLabel(ai).toString();
                    long deviceFlags = (ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? BlockRule.FLAG_SYSTEM : 0)
                            | permissionFlags(pm, e.getKey());
                    // Removing each installed package from known leaves only the rows of apps that
                    // are gone, which the loop below deletes.
                    BlockRule rule = known.remove(e.getKey());
                    ContentValues values = new ContentValues();
                    values.put("label", label);
                    if (rule == null) {
                        values.put("package", e.getKey());
                        values.put("flags", deviceFlags);
                        // insertOrThrow turns a failed insert into an exception, so the whole pass
                        // rolls back rather than counting a row that was not added.
                        db.insertOrThrow(TABLE, null, values);
                        changed++;
                    } else if (!label.equals(rule.name) || (rule.flags & DEVICE_FLAGS) != deviceFlags) {
                        values.put("flags", (rule.flags & ~DEVICE_FLAGS) | deviceFlags);
                        changed += db.update(TABLE, values, "package = ?", new String[]{e.getKey()});
                    }
                }
                for (String removed : known.keySet()) {
                    changed += db.delete(TABLE, "package = ?", new String[]{removed});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // The count adds up inserted, updated and deleted rows, and is 0 when the table
            // already matched.
            return changed;
        } catch (RuntimeException e) {
            Log.e(TAG, "refresh failed", e);
            return -1;
        } finally {
            AppContext.dbState = 0;
        }
    }

    /**
     * Form body of the app-list upload: arid, the apps as "package\tlabel\tflags" lines and the
     * app_setting_list received at provisioning, if any. Null when there is no app to send.
     */
    public String buildUploadData() {
        ArrayList<BlockRule> rules = getAll();
        if (rules.isEmpty()) return null;
        StringBuilder list = new StringBuilder();
        for (BlockRule rule : rules) {
            // Rows arrive in label order; each becomes package, tab, label, tab, flags in decimal,
            // then a newline, so flags 8192 is sent as the text 8192.
            list.append(rule.appId).append('\t').append(rule.name).append('\t').append(rule.flags).append('\n');
        }
        // A missing or empty app_setting_list leaves that field out of the body.
        String settingList = PreferenceManager.getDefaultSharedPreferences(context).getString("app_setting_list", "");
        try {
            StringBuilder body = new StringBuilder();
            // Each value is URL-encoded as UTF-8, giving a form-encoded body.
            body.append("arid=").append(URLEncoder.encode(ConfigStore.settings.getString("ARID"), "UTF-8"));
            body.append("&app_list=").append(URLEncoder.encode(list.toString(), "UTF-8"));
            if (!settingList.isEmpty()) body.append("&app_setting_list=").append(URLEncoder.encode(settingList, "UTF-8"));
            return body.toString();
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            return null;
        }
    }
}
