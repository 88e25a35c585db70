/*
 * log, d and debug all write the same debug line under one tag; error formats its message first.
 */
package logging;

import android.util.Log;

/**
 * The app's debug log.
 */
public final class Logger {
    private static final String TAG = "ObroVik";

    private Logger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void d(String message) {
        log(message);
    }

    public static void debug(String message) {
        log(message);
    }

    public static void error(String format, Object... args) {
        // Example: error("copy %s failed", "a.vcf") logs "copy a.vcf failed".
        Log.e(TAG, String.format(format, args));
    }
}
