/*
 * Static log helpers under one tag. The static warn and header only build strings, so a caller
 * passes their result to logger to emit it.
 */
package com.dorbefen.locationmanager.logger;

import android.util.Log;

// The location manager's log: messages go to the Android log under TAG; warn/header format a message.
public final class TSLog {
    public static final String TAG = "TSLocationManager";
    /**
     * Rule line placed above and below the header text.
     */
    private static final String LINE = "==============================================";

    /**
     * Shared stateless instance whose methods map to Log.d, Log.i and Log.w.
     */
    public static final Logger logger = new Logger();

    private TSLog() {
    }

    public static String warn(String message) {
        return "WARNING: " + message;
    }

    public static String header(String message) {
        // Example: header("Start") gives a leading newline, then the rule, Start and the rule,
        // each on its own line.
        return "\n" + LINE + "\n" + message + "\n" + LINE;
    }

    public static final class Logger {
        public void debug(String message) {
            Log.d(TAG, message);
        }

        public void info(String message) {
            Log.i(TAG, message);
        }

        public void warn(String message) {
            Log.w(TAG, message);
        }
    }
}
