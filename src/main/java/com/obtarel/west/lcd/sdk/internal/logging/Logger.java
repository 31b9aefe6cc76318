package com.obtarel.west.lcd.sdk.internal.logging;

import android.util.Log;

import com.obtarel.west.lcd.sdk.internal.device.DeviceInfo;

/**
 * Handles client logging for diagnostics purposes.
 */
public class Logger {
    /**
     * The four flags are fixed here (info, warn and error on, verbose off) and nothing in this
     * class assigns them. Debug output does not use them.
     */
    private static boolean infoEnabled = true;
    private static boolean warnEnabled = true;
    private static boolean errorEnabled = true;
    private static boolean verboseEnabled = false;

    /**
     * Logs a verbose message
     *
     * @param tag     The client tag to use for the message.
     * @param message The message to log.
     */
    public static void verbose(String tag, String message) {
        if (verboseEnabled)
            Log.v(tag, message);
    }

    /**
     * Logs a debug message
     *
     * @param tag     The client tag to use for the message.
     * @param message The message to log.
     */
    public static void debug(String tag, String message) {
        // debugは別で制御
        if (DeviceInfo.isDebugLog()) {
            // Debug output depends only on DeviceInfo.isDebugLog(), so it can appear even while
            // the other levels are off.
            Log.d(tag, message);
        }
    }

    /**
     * Logs an info message
     *
     * @param tag     The client tag to use for the message.
     * @param message The message to log.
     */
    public static void info(String tag, String message) {
        if (infoEnabled)
            Log.i(tag, message);
    }

    /**
     * Logs a warning message
     *
     * @param tag     The client tag to use for the message.
     * @param message The message to log.
     */
    public static void warn(String tag, String message) {
        if (warnEnabled)
            Log.w(tag, message);
    }

    /**
     * Logs an error message
     *
     * @param tag     The client tag to use for the message.
     * @param message The message to log.
     */
    public static void error(String tag, String message) {
        if (errorEnabled)
            Log.e(tag, message);
    }

    /**
     * Logs an error message (with associated exception)
     *
     * @param tag       The client tag to use for the message.
     * @param message   The message to log.
     * @param throwable The exception to log.
     */
    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
        // Uses the same switch as error(), so both error variants are always enabled or disabled
        // together.
        if (errorEnabled)
            Log.e(tag, message, throwable);
    }
}
