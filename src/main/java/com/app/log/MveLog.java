/*
 * Routes SDK log messages to Android's Log and to the engine's EventListener as event type 3.
 * Output is off until configure enables it. After that, verbose decides whether verbose, debug,
 * info and error calls also write to logcat; warnings always do. The listener gets each message
 * the level methods let through, and every logWithLevel message even when disabled. The level
 * methods prefix messages with the calling method name and line, read from the stack. All state is
 * static, so the listener set by CloudMveEngine.initialize is shared by every caller.
 */
package com.app.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MveLog {

    private static final String TAG = "d";

    private static MveEngine.EventListener listener;

    /**
     * Both flags default to false, so nothing is logged before configure.
     */
    private static boolean enabled;

    private static boolean verbose;

    public static void setListener(MveEngine.EventListener listener) {
        MveLog.listener = listener;
    }

    public static void configure(boolean enabled,boolean verbose) {
        MveLog.enabled = enabled;
        MveLog.verbose = verbose;
    }

    public static void logVerbose(String tag, String msg) {
        if (!enabled)
            return;
        // The caller tag must be computed directly in this method, because getCallerTag reads a
        // fixed stack depth.
        msg = MveLog.getCallerTag() + " : " + msg;
        if (MveLog.verbose) {
            Log.v(tag, msg);
        }
        if (listener != null) {
            // The listener text is the tag followed directly by the prefixed message, with no
            // separator.
            listener.onEvent(3, tag + msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (!enabled)
            return;
        msg = MveLog.getCallerTag() + " : " + msg;
        if (MveLog.verbose) {
            Log.d(tag, msg);
        }
        if (listener != null) {
            listener.onEvent(3, tag + msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (!enabled)
            return;
        msg = MveLog.getCallerTag() + " : " + msg;
        if (MveLog.verbose) {
            Log.i(tag, msg);
        }
        if (listener != null) {
            listener.onEvent(3, tag + msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (!enabled)
            return;
        msg = MveLog.getCallerTag() + " : " + msg;
        if (MveLog.verbose) {
            Log.e(tag, msg);
        }
        if (listener != null) {
            listener.onEvent(3, tag + msg);
        }
    }

    /**
     * The exception goes to logcat only; the listener gets the message without it.
     */
    public static void logErrorWithException(String tag, String msg, Throwable ex) {
        if (!enabled)
            return;
        msg = MveLog.getCallerTag() + " : " + msg;
        if (MveLog.verbose) {
            Log.e(tag, msg, ex);
        }
        if (listener != null) {
            listener.onEvent(3, tag + msg);
        }
    }

    /**
     * Returns an empty string for null, or when any cause in the chain is an UnknownHostException;
     * for example, an IOException caused by one yields "". Otherwise it returns the full printed
     * trace.
     */
    public static String stackTraceToString(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        Throwable t = throwable;
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }
        StringWriter sw = new StringWriter();
        PrintWriter sp = new PrintWriter(sw);
        throwable.printStackTrace(sp);
        sp.flush();
        return sw.toString();
    }

    public static void logWarning(String tag, String msg) {
        if (!enabled)
            return;
        msg = MveLog.getCallerTag() + " : " + msg;
        // Warnings ignore the verbose flag and reach logcat whenever logging is enabled.
        Log.w(tag, msg);

        if (listener != null) {
            listener.onEvent(3, tag + msg);
        }
    }

    public static void logWarningWithException(String tag, String msg,
                                               Throwable ex) {
        if (!enabled)
            return;
        msg = MveLog.getCallerTag() + " : " + msg;
        Log.w(tag, msg, ex);
        if (listener != null) {
            listener.onEvent(3, tag + msg);
        }
    }

    /**
     * severity takes android.util.Log's level constants.
     */
    public static void log(int severity, String tag, String msg) {
        MveLog.logWithLevel(severity, tag, msg, null);
    }

    public static void logWithLevel(int severity, String tag, String msg,
                                    Throwable ex)
    {
        // The trace text is appended before logging, so the listener also receives it.
        if (ex != null) {
            msg += MveLog.stackTraceToString(ex);
        }
        // Unlike the level methods, this path ignores verbose and adds no caller prefix. Unknown
        // severities are logged at debug level.
        switch(severity)
        {
            case Log.VERBOSE:
                if (enabled)
                {
                    if (ex == null)
                    {
                        Log.v(tag, msg);
                    }
                    else
                    {
                        Log.v(tag, msg, ex);
                    }
                }
                break;
            case Log.DEBUG:
                if (enabled)
                {
                    if (ex == null)
                    {
                        Log.d(tag, msg);
                    }
                    else
                    {
                        Log.d(tag, msg, ex);
                    }
                }
                break;
            case Log.INFO:
                if (enabled)
                {
                    if (ex == null)
                    {
                        Log.i(tag, msg);
                    }
                    else
                    {
                        Log.i(tag, msg, ex);
                    }
                }
                break;
            case Log.WARN:
                if (enabled)
                {
                    if (ex == null)
                    {
                        Log.w(tag, msg);
                    }
                    else
                    {
                        Log.w(tag, msg, ex);
                    }
                }
                break;
            case Log.ERROR:
                if (enabled)
                {
                    if (ex == null)
                    {
                        Log.e(tag, msg);
                    }
                    else
                    {
                        Log.e(tag, msg, ex);
                    }
                }
                break;
            default:
                if (enabled)
                {
                    if (ex == null)
                    {
                        Log.d(tag, msg);
                    }
                    else
                    {
                        Log.d(tag, msg, ex);
                    }
                }
                break;
        }
        // Sent even when logging is disabled, since this check does not consult enabled.
        if (listener != null)
        {
            listener.onEvent(3, tag + msg);
        }
    }

    // Method name and line number of the logging call site
    private static String getCallerTag() {
        // Index 4 skips the frames for reading the stack, getCallerTag itself and the MveLog
        // method that called it, landing on that method's caller. Calling it from any other depth
        // names the wrong frame.
        return Thread.currentThread().getStackTrace()[4].getMethodName() + "[" + Thread.currentThread().getStackTrace()[4].getLineNumber() + "]";
    }

    /**
     * One SimpleDateFormat per thread, because that class is not thread-safe; each thread builds
     * its own on first get.
     */
    private static ThreadLocal<DateFormat> timeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createFormat();
        }
        protected DateFormat createFormat() {
            return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
        }
    };

    private static ThreadLocal<DateFormat> dayFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return createFormat();
        }
        protected DateFormat createFormat() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

}
