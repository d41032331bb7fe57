package cn.m4399.recharge.utils.common;

import android.util.Log;

/**
 * SDK log under one tag. The format variants format only when arguments are given.
 */
public class Logger {
    private static final String TAG = "m4399SDK";

    private static String text(String format, Object... args) {
        // With no arguments the format is logged verbatim and a literal % needs no escaping; with
        // arguments, write a literal % as %%.
        return args == null || args.length == 0 ? format : String.format(format, args);
    }

    /**
     * A call with a single String argument picks this overload, so that text is never formatted.
     */
    public static void debug(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * Only calls with extra arguments reach this overload.
     */
    public static void debug(String format, Object... args) {
        Log.d(TAG, text(format, args));
    }

    public static void debugFormat(String format, Object... args) {
        Log.d(TAG, text(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, text(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, text(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, text(format, args));
    }

    public static void verbose(String format, Object... args) {
        Log.v(TAG, text(format, args));
    }

    /**
     * Logs at info level, the same as info.
     */
    public static void log(String format, Object... args) {
        Log.i(TAG, text(format, args));
    }

    public static void d(String format, Object... args) {
        debug(format, args);
    }

    public static void e(String format, Object... args) {
        error(format, args);
    }

    public static void i(String format, Object... args) {
        info(format, args);
    }

    public static void v(String format, Object... args) {
        verbose(format, args);
    }
}
