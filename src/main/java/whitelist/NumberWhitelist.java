/*
 * Splits the common setting stored under KEY on commas and returns the entries as a set, trimmed,
 * with blank entries and duplicates dropped; the constructor's context is not kept.
 */
package whitelist;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import app.core.CommonSettings;
import app.core.ConfigStore;

/**
 * Phone numbers that call blocking lets through: the server's common setting
 * commonset_tel_whitelist, numbers in the local "0..." form separated by commas.
 */
public class NumberWhitelist {
    public static final String KEY = CommonSettings.commonSetPrefix + "tel_whitelist";

    public NumberWhitelist(Context context) {
    }

    public Set<String> getNumbers() {
        Set<String> numbers = new HashSet<>();
        // Example: " 0311112222, ,0311112222" gives the one-element set {0311112222}.
        for (String number : ConfigStore.common.getString(KEY).split(",")) {
            if (!number.trim().isEmpty()) numbers.add(number.trim());
        }
        return numbers;
    }
}
