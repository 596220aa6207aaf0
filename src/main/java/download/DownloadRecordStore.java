/*
 * Saves a download's ContentValues as one JSON object in the download_records preferences, keyed
 * by the decimal download id, and load turns that object back into ContentValues. Every value is
 * saved as its toString text, and null values are left out.
 */
package download;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Keeps the request values of a DownloadManager download under its id, so that a download that
 * failed for want of credentials can be sent again with the same cookie, referer and user agent.
 * Values are kept as text; ContentValues parses numbers back on read.
 */
public class DownloadRecordStore {
    private final SharedPreferences mPrefs;

    public DownloadRecordStore(Context context) {
        mPrefs = context.getSharedPreferences("download_records", Context.MODE_PRIVATE);
    }

    public void save(long id, ContentValues values) {
        JSONObject json = new JSONObject();
        try {
            for (String key : values.keySet()) {
                Object value = values.get(key);
                if (value != null) json.put(key, value.toString());
            }
        } catch (JSONException e) {
            // A JSON error drops the whole record rather than saving part of it.
            return;
        }
        // apply writes to disk in the background, but a later load in this process still sees the
        // value.
        mPrefs.edit().putString(Long.toString(id), json.toString()).apply();
    }

    /** The values saved under the id; empty when none were. */
    public ContentValues load(long id) {
        ContentValues values = new ContentValues();
        String saved = mPrefs.getString(Long.toString(id), null);
        if (saved == null) return values;
        try {
            JSONObject json = new JSONObject(saved);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // A damaged record gives empty values, the same as no record, rather than a partial
            // set.
            values.clear();
        }
        return values;
    }
}
