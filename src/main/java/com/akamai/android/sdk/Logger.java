package com.akamai.android.sdk;

import android.content.Context;
import android.util.Log;

import com.akamai.android.AkaLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logger class that dictates how to output messages based on SDK Configurations.
 */
public class Logger {
    // The tag used for logging during initialization.
    public static final String COMMON_TAG = "AkaSdkLogger-common";
    // The tag used for MAP SDK logging
    public static final String MAP_SDK_TAG = "AkaSdkLogger-map";
    // The tag used for MPULSE SDK logging
    public static final String MPULSE_SDK_TAG = "AkaSdkLogger-mpulse";

    // Single thread so that messages are logged in order
    protected static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile so that a level set on one thread is seen by logging calls on other threads.
     */
    private static transient volatile LEVEL level = LEVEL.INFO;

    /**
     * Configure the logger to use certain levels
     *
     * @param level verbosity of logging
     */
    public static void setLevel(LEVEL level) {
        synchronized (Logger.class) {
            Logger.level = level;
        }
    }

    /**
     * Fetch current log level
     *
     * @return LogLevel type.
     */
    public static LEVEL getCurrentLogLevel() {
        return level;
    }

    /**
     * Used for debug logging if SDK is in Debug logging level.
     *
     * @param tag - tag Tag
     * @param msg - msg Debug message.
     */
    public static void dd(final String tag, final String msg) {
        // dd logs only at DEBUG or when internal logging is on. The check happens at call time,
        // not when the queued task runs.
        if (level != LEVEL.DEBUG && !AkaLogger.enableInternalLogging) {
            return;
        }
        // Runs on the single executor thread, so messages keep call order but may be written after
        // this method returns.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, msg);
            }
        });
    }

    /**
     * Used for debug logging if SDK is in Debug logging level.
     *
     * @param tag  Tag
     * @param args values joined with ": " into one message.
     */
    public static void dd(final String tag, final Object... args) {
        if (level != LEVEL.DEBUG && !AkaLogger.enableInternalLogging) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Joins the args with ": ". For example ("a", 1) gives "a: 1". A first value that
                // prints as empty adds no separator before the second value.
                StringBuilder builder = new StringBuilder();
                for (Object object : args) {
                    if (builder.length() == 0) {
                        builder.append(object);
                    } else {
                        builder.append(": ");
                        builder.append(object);
                    }
                }
                Log.d(tag, builder.toString());
            }
        });
    }

    /**
     * Used for debug logging if SDK is in Debug logging level.
     *
     * @param tag - tag Tag
     * @param msg - msg Debug message.
     */
    public static void dd(final String tag, final String msg, final Throwable tr) {
        if (level != LEVEL.DEBUG && !AkaLogger.enableInternalLogging) {
            return;
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, msg, tr);
            }
        });
    }

    /**
     * Log message no matter what logging level the SDK is set to or the internal logging flag.
     *
     * @param tag - tag Tag
     * @param msg - msg Debug message.
     */
    public static void d(final String tag, final String msg) {
        // The d, e, w and i methods ignore both the level and the internal flag, and always log.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, msg);
            }
        });
    }

    /**
     * Log message no matter what logging level the SDK is set to or the internal logging flag.
     *
     * @param tag - tag Tag
     * @param msg - msg Debug message.
     */
    public static void d(final String tag, final String msg, final Throwable tr) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, msg, tr);
            }
        });
    }

    /**
     * Log message no matter what logging level the SDK is set to or the internal logging flag.
     *
     * @param tag  Tag
     * @param args values joined with ": " into one message.
     */
    public static void d(final String tag, final Object... args) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                for (Object object : args) {
                    if (builder.length() == 0) {
                        builder.append(object);
                    } else {
                        builder.append(": ");
                        builder.append(object);
                    }
                }
                Log.d(tag, builder.toString());
            }
        });
    }

    /**
     * Used for logging all kinds of error messages.
     *
     * @param tag - tag Tag
     * @param msg - msg Error message.
     */
    public static void e(final String tag, final String msg) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.e(tag, msg);
            }
        });
    }

    /**
     * Used for logging all kinds of error messages.
     *
     * @param tag - tag Tag
     * @param msg - msg Error message.
     */
    public static void e(final String tag, final String msg, final Throwable tr) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.e(tag, msg, tr);
            }
        });
    }

    /**
     * Used for logging all kinds of warning messages.
     *
     * @param tag - tag Tag
     * @param msg - msg Warning message.
     */
    public static void w(final String tag, final String msg) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.w(tag, msg);
            }
        });
    }

    /**
     * Used for logging all kinds of warning messages.
     *
     * @param tag - tag Tag
     * @param msg - msg Warning message.
     */
    public static void w(final String tag, final String msg, final Throwable tr) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.w(tag, msg, tr);
            }
        });
    }

    /**
     * Used for logging all kinds of info messages.
     *
     * @param tag - tag Tag
     * @param msg - msg Info message.
     */
    public static void i(final String tag, final String msg) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i(tag, msg);
            }
        });
    }

    /**
     * Used for logging all kinds of info messages.
     *
     * @param tag - tag Tag
     * @param msg - msg Info message.
     */
    public static void i(final String tag, final String msg, final Throwable tr) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Log.i(tag, msg, tr);
            }
        });
    }

    /**
     * Used for checking level of Logging set by user to the SDK.
     *
     * @throws Exception whenever the logger is not setup to log in debug.
     */
    protected static void checkIfDebug() throws Exception {
        // Only DEBUG passes this check. The internal logging flag does not count here.
        if (level != LEVEL.DEBUG) {
            throw new Exception("Not allowed in INFO mode. Set log mode to DEBUG.");
        }
    }

    /**
     * Only logs a deprecation notice.
     *
     * @param context valid {@link Context} instance.
     * @deprecated Use MapLogger:logCurrentConfiguration instead.
     */
    @Deprecated
    public static void logCurrentConfiguration(Context context) throws Exception {
        Logger.e(COMMON_TAG, "Deprecated. Use MapLogger:logCurrentConfiguration");
    }

    /**
     * Only logs a deprecation notice.
     *
     * @param context valid {@link Context} instance.
     * @deprecated Use MapLogger:logExistingContent instead.
     */
    @Deprecated
    public static void logExistingContent(Context context) throws Exception {
        Logger.e(COMMON_TAG, "Deprecated. Use MapLogger:logExistingContent");
    }

    /**
     * Log levels
     */
    public enum LEVEL {
        /**
         * INFO is the default level. The dd methods and checkIfDebug treat anything other than
         * DEBUG as not debug.
         */
        INFO, DEBUG
    }
}
