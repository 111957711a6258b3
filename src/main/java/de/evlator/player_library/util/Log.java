package de.evlator.player_library.util;

/**
 * Wrapper over android.util.Log. It drops messages below LOGLEVEL_MINIMUM and derives the tag from
 * the caller object. Every output line is prefixed with the thread id, and multi-line messages are
 * framed with marker lines.
 */
public class Log {

    /**
     * Priority constant for the println method; use Log.v.
     */
    public static final int VERBOSE = android.util.Log.VERBOSE;
    /**
     * Priority constant for the println method; use Log.d.
     */
    public static final int DEBUG = android.util.Log.DEBUG;
    /**
     * Priority constant for the println method; use Log.i.
     */
    public static final int INFO = android.util.Log.INFO;
    /**
     * Priority constant for the println method; use Log.w.
     */
    public static final int WARN = android.util.Log.WARN;
    /**
     * Priority constant for the println method; use Log.e.
     */
    public static final int ERROR = android.util.Log.ERROR;
    /**
     * Priority constant for the println method; use Log.a.
     */
    public static final int ASSERT = android.util.Log.ASSERT;

    /**
     * Sets the MINIMUM loglevel to print logs of (default {@link #VERBOSE}, i.e. all logs are printed).
     */
    public static int LOGLEVEL_MINIMUM = Log.VERBOSE;

    /**
     * Shared path for all level methods. Below LOGLEVEL_MINIMUM nothing is formatted and 0 is
     * returned. A null message becomes empty, and the text is trimmed. The stack trace of tr is
     * appended after a newline only when the trimmed text is non-empty, so an exception-only call
     * starts directly with the trace.
     */
    private static int println(final int priority, final Object who, String what, final Throwable tr) {
        if (priority >= LOGLEVEL_MINIMUM) {
            what = (what == null) ? "" : what.trim();
            if (tr != null) {
                what += ((what.length() > 0) ? '\n' : "") + android.util.Log.getStackTraceString(tr);
            }
            // Tag rules: a String is used as given and a Class gives its simple name. Any other
            // object gives its simple name plus identity hash, e.g. "Player[1234567]", so two
            // instances of one class can be told apart. Null gives an empty tag. The text is split
            // on '\n' so every line is logged on its own.
            return (who instanceof String) ? println(priority, (String) who, what.split("\n")) : ((who != null) ? (who instanceof Class) ? println(priority, ((Class<?>) who).getSimpleName(), what.split("\n")) : println(priority, who.getClass().getSimpleName() + "[" + System.identityHashCode(who) + "]", what.split("\n")) : println(priority, "", what.split("\n")));
        }

        return 0;
    }

    /**
     * Synchronized so the lines of one message and its frame are not interleaved with lines from
     * another thread logging through this class. Returns the sum of the values
     * android.util.Log.println reports for each line written.
     */
    private synchronized static int println(final int priority, final String who, final String[] what) {
        int res = 0;

        // Every line carries the thread id, e.g. "{threadId=1} message", so lines from different
        // threads can be matched up.
        final String tid = "{threadId=" + Thread.currentThread().getId() + "} ";

        // Only messages of two or more lines get the vvv/^^^ markers. A single line, including an
        // empty message (split gives one empty entry), is written bare.
        if (what.length > 1) {
            res += android.util.Log.println(priority, who, "vvvvvvvvvvvvvvvvvvvv");
        }

        for (final String entry : what) {
            res += android.util.Log.println(priority, who, tid + entry);
        }

        if (what.length > 1) {
            res += android.util.Log.println(priority, who, "^^^^^^^^^^^^^^^^^^^^");
        }

        return res;
    }

    /**
     * Send a {@link #DEBUG} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     */
    public static int d(final Object who, final String what) {
        return println(DEBUG, who, what, null);
    }

    /**
     * Send a {@link #DEBUG} log message.
     *
     * @param who The Class of the object to display in log.
     * @param tr An exception to log
     */
    public static int d(final Object who, final Throwable tr) {
        return println(DEBUG, who, null, tr);
    }

    /**
     * Send a {@link #DEBUG} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(final Object who, final String what, final Throwable tr) {
        return println(DEBUG, who, what, tr);
    }

    /**
     * Send an {@link #ERROR} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     */
    public static int e(final Object who, final String what) {
        return println(ERROR, who, what, null);
    }

    /**
     * Send an {@link #ERROR} log message.
     *
     * @param who The Class of the object to display in log.
     * @param tr An exception to log
     */
    public static int e(final Object who, final Throwable tr) {
        return println(ERROR, who, null, tr);
    }

    /**
     * Send a {@link #ERROR} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(final Object who, final String what, final Throwable tr) {
        return println(ERROR, who, what, tr);
    }

    /**
     * Send an {@link #INFO} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     */
    public static int i(final Object who, final String what) {
        return println(INFO, who, what, null);
    }

    /**
     * Send an {@link #INFO} log message.
     *
     * @param who The Class of the object to display in log.
     * @param tr An exception to log
     */
    public static int i(final Object who, final Throwable tr) {
        return println(INFO, who, null, tr);
    }

    /**
     * Send a {@link #INFO} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(final Object who, final String what, final Throwable tr) {
        return println(INFO, who, what, tr);
    }

    /**
     * Send a {@link #WARN} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     */
    public static int w(final Object who, final String what) {
        return println(WARN, who, what, null);
    }

    /**
     * Send a {@link #WARN} log message.
     *
     * @param who The Class of the object to display in log.
     * @param tr An exception to log
     */
    public static int w(final Object who, final Throwable tr) {
        return println(WARN, who, null, tr);
    }

    /**
     * Send a {@link #WARN} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(final Object who, final String what, final Throwable tr) {
        return println(WARN, who, what, tr);
    }

    /**
     * Send a {@link #VERBOSE} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     */
    public static int v(final Object who, final String what) {
        return println(VERBOSE, who, what, null);
    }

    /**
     * Send a {@link #VERBOSE} log message.
     *
     * @param who The Class of the object to display in log.
     * @param tr An exception to log
     */
    public static int v(final Object who, final Throwable tr) {
        return println(VERBOSE, who, null, tr);
    }

    /**
     * Send a {@link #VERBOSE} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(final Object who, final String what, final Throwable tr) {
        return println(VERBOSE, who, what, tr);
    }

    /**
     * Send a {@link #ASSERT} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     */
    public static int a(final Object who, final String what) {
        return println(ASSERT, who, what, null);
    }

    /**
     * Send a {@link #ASSERT} log message.
     *
     * @param who The Class of the object to display in log.
     * @param tr An exception to log
     */
    public static int a(final Object who, final Throwable tr) {
        return println(ASSERT, who, null, tr);
    }

    /**
     * Send a {@link #ASSERT} log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     * @param tr An exception to log
     */
    public static int a(final Object who, final String what, final Throwable tr) {
        return println(ASSERT, who, what, tr);
    }

    /*
     * some special logging functions
     */

    /**
     * Send a INTERNAL WTF (What a  Terrible Failure) log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     */
    public static int wtf(final Object who, final String what) {
        return wtf(who, what, null);
    }

    /**
     * Send a INTERNAL WTF (What a  Terrible Failure) log message.
     *
     * @param who The Class of the object to display in log.
     * @param tr An exception to log
     */
    public static int wtf(final Object who, final Throwable tr) {
        return wtf(who, null, tr);
    }

    /**
     * Send a INTERNAL WTF (What a  Terrible Failure) log message.
     *
     * @param who The Class of the object to display in log.
     * @param what The message you would like logged.
     * @param tr An exception to log
     */
    public static int wtf(final Object who, String what, final Throwable tr) {
        // Unlike the other levels, wtf ignores LOGLEVEL_MINIMUM, does no line splitting and adds
        // no thread id. When only an exception is given, its message becomes the text while the
        // throwable is still passed on. Object tags here carry no identity hash.
        if (what == null && tr != null) {
            what = tr.getMessage();
        }
        what = (what == null) ? "" : what.trim();
        return (who instanceof String) ? android.util.Log.wtf((String) who, what, tr) : ((who != null) ? (who instanceof Class) ? android.util.Log.wtf(((Class<?>) who).getSimpleName(), what, tr) : android.util.Log.wtf(who.getClass().getSimpleName(), what, tr) : android.util.Log.wtf("", what, tr));
    }
}
