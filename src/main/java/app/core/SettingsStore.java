/*
 * Keeps one file's key/value pairs in a Properties map. The first read or write loads the file,
 * each put writes the whole map back at once, and clear empties both. All access to the map goes
 * through synchronized methods, so threads see whole updates. Numbers are stored as decimal text
 * and parsed back, falling to a default when the text is not a number.
 */
package app.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A key/value store kept in a file of the app's files directory. Values are kept as text and
 * parsed on read; every write is saved at once. The file is read on first use.
 */
public class SettingsStore {
    private final String fileName;
    private final Properties values = new Properties();
    private boolean loaded;

    public SettingsStore(String fileName) {
        this.fileName = fileName;
    }

    private File getFile() {
        return new File(AppContext.context.getFilesDir(), fileName);
    }

    /** Reads the file again, dropping what is not saved. */
    public synchronized void load() {
        // The store is marked loaded before reading, so a missing or unreadable file still counts
        // as loaded: the store starts empty instead of retrying on every call.
        loaded = true;
        values.clear();
        File file = getFile();
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        } catch (IOException e) {
            values.clear();
        }
    }

    public synchronized void save() {
        ensureLoaded();
        try (OutputStream out = new FileOutputStream(getFile())) {
            values.store(out, null);
        } catch (IOException ignored) {
        }
    }

    private void ensureLoaded() {
        if (!loaded) load();
    }

    /** Never null: a missing key reads as "". */
    public synchronized String getString(String key) {
        ensureLoaded();
        return values.getProperty(key, "");
    }

    public String getValue(String key) {
        return getString(key);
    }

    public String get(String key) {
        return getString(key);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getIntValue(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        try {
            // The text is trimmed before parsing, so " 42 " reads as 42, while "", "4.2" or a
            // value past the int range gives def.
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getLong(String key) {
        return getLong(key, 0);
    }

    public long getLong(String key, long def) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public synchronized void putString(String key, String value) {
        ensureLoaded();
        // A null value deletes the key, so it reads back as "" again.
        if (value == null) values.remove(key);
        else values.setProperty(key, value);
        save();
    }

    public void putInt(String key, int value) {
        putString(key, Integer.toString(value));
    }

    public void putLong(String key, long value) {
        putString(key, Long.toString(value));
    }

    public synchronized void clear() {
        // Counts as loaded so the old file is not read back in before the empty map overwrites it.
        loaded = true;
        values.clear();
        save();
    }
}
