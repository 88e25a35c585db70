/*
 * Every get builds a light wrapper over the application context's SharedPreferences file for the
 * kind, so wrappers of one kind see the same values. All writers store strings, and getString
 * reads them back.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value settings, one SharedPreferences file for each kind. Values are kept as
 * text.
 */
public class PreferenceStore {

    public enum PrefKind {
        APP_DATA_PREF("app_data_pref"),
        USER_DETAILS_PREF("user_details_pref");

        final String fileName;

        PrefKind(String fileName) {
            this.fileName = fileName;
        }
    }

    private final SharedPreferences prefs;

    private PreferenceStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferenceStore get(Context context, PrefKind kind) {
        return new PreferenceStore(context.getApplicationContext()
                .getSharedPreferences(kind.fileName, Context.MODE_PRIVATE));
    }

    public static PreferenceStore getInstance(Context context, PrefKind kind) {
        return get(context, kind);
    }

    /** The stored value, or "" when the key has none. */
    public String getString(String key) {
        // A key written as a non-string through SharedPreferences directly would throw
        // ClassCastException here.
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes the file in the background.
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    /** Kept as text, so getString reads it back. */
    public void putInt(String key, int value) {
        // Example: putInt("n", 5) stores "5", and putBoolean(k, true) stores "true", the text
        // PremiumState compares against.
        putString(key, String.valueOf(value));
    }

    /** Kept as text, so getString reads it back. */
    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }
}
