/*
 * Static logging facade in which every v, d, i, w and e overload funnels into log. The Throwable
 * variants append the stack trace after a newline. The debug flag, context and callback are
 * volatile statics read once per call, so a change made on another thread applies from the next
 * logged line. File writes are serialized by the class lock and reopen the file in append mode for
 * each line.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The SDK's logger. Lines below WARN are written only in debug mode. Each written line goes to
 * logcat, to the log callback, and, once a log context is set, to the file rkcloud.log in that
 * context's files folder.
 */
public class RKCloudLog {
    public static final String LOG_FILE = "rkcloud.log";

    private static volatile boolean debug = false;
    private static volatile Context context;
    private static volatile RKCloudLogCallBack logCallBack;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void setContext(Context ctx) {
        // Keeping the application context avoids holding on to a shorter-lived context such as an
        // Activity. Passing null stops file output.
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static void setRKCloudLogCallBack(RKCloudLogCallBack callBack) {
        logCallBack = callBack;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        log(Log.VERBOSE, tag, msg + '\n' + stackTrace(tr));
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg + '\n' + stackTrace(tr));
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg + '\n' + stackTrace(tr));
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        log(Log.WARN, tag, msg + '\n' + stackTrace(tr));
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg + '\n' + stackTrace(tr));
    }

    public static void log(int level, String tag, String msg) {
        // VERBOSE (2), DEBUG (3) and INFO (4) are below WARN (5), so outside debug mode only WARN,
        // ERROR and ASSERT lines get through.
        if (!debug && level < Log.WARN) {
            return;
        }
        // String.valueOf turns a null tag or message into the text "null" instead of passing null
        // to Log.println.
        Log.println(level, String.valueOf(tag), String.valueOf(msg));
        // Reading the volatile into a local keeps the null check and the call on the same
        // callback, even if another thread swaps it in between.
        RKCloudLogCallBack callBack = logCallBack;
        if (callBack != null) {
            callBack.onLog(level, tag, msg);
        }
        Context ctx = context;
        if (ctx != null) {
            writeToFile(ctx, level, tag, msg);
        }
    }

    private static synchronized void writeToFile(Context ctx, int level, String tag, String msg) {
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The true flag appends, so earlier lines are kept. The file is opened and closed once per
        // line.
        try (FileWriter writer = new FileWriter(new File(ctx.getFilesDir(), LOG_FILE), true)) {
            // The letter index is level minus 2, clamped to 0..5. For example, WARN 5 gives index
            // 3 ('W'), ASSERT 7 gives 5 ('A'), and any level below 2 gives 'V'.
            writer.write(time + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, level - 2))) + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // The failure goes only to logcat and is not rethrown, so logging never passes an
            // IOException to its caller.
            Log.w("RKCloudLog", "log file not written: " + e.getMessage());
        }
    }

    private static String stackTrace(Throwable tr) {
        // With no throwable the message is followed by a bare newline and no trace.
        if (tr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        tr.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
