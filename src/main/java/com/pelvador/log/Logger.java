/*
 * Logging facade whose instances each own a LoggerThread that does the actual writing. The static
 * helpers always go to a lazily built singleton, and entries pass only while the instance's
 * enabled flag is set. Enabling or disabling the singleton with a Context broadcasts the new state
 * locally, and other instances that registered the receiver adopt it. enableFileOutput attaches
 * file and logcat sinks, but only before any sink exists.
 */
package com.pelvador.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.util.Locale;

/**
 * Default Logger class
 */
public class Logger {
    /**
     * Priorities equal the android.util.Log constants (VERBOSE 2 up to ASSERT 7), which lets
     * LogcatSink pass them straight to logcat.
     */
    public enum Level {
        OFF (0),
        VERBOSE (2),
        DEBUG (3),
        INFO (4),
        WARN (5),
        ERROR (6),
        FATAL (7);

        /**
         * Indexed by priority: OFF (0) gives "O", index 1 is unused, FATAL (7) gives "F".
         */
        static private String[] LABELS = {"O", "?", "V", "D", "I", "W", "E", "F"};

        public final int priority;

        Level(int priority) {
            this.priority = priority;
        }

        public String getLabel() {
            return LABELS[priority];
        }
    }

    public interface LogSink extends Closeable {
        void write(long timestamp, int thread, Level level, String tag, Object message, Throwable error);
    }

    public interface LogFormatter {
        String format(long timestamp, int thread, Level level, String tag, Object message, Throwable error);
    }

    private static final String TAG = "a";
    public static final String ACTION_ENABLED = Logger.class.getName() + ".ACTION_ENABLED";

    private LoggerThread delegate;
    private boolean enabled;
    /**
     * A missing extra keeps the current state; passing a null context stops this instance from
     * broadcasting again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (ACTION_ENABLED.equals(intent.getAction())) {
                boolean enabled = intent.getBooleanExtra("isEnabled", isEnabled());
                setEnabled2(enabled, null);
                // Resolves to the instance varargs debug, so the note goes to this logger, not the
                // singleton.
                debug(TAG, "%s setEnabled(%b) follows %s", delegate.getName(), enabled, getInstance().delegate.getName());
            }
        }
    };

    /**
     * The receiver is registered only when separateThread is true, a context is given and this is
     * not the singleton.
     */
    public Logger(Context context, String name, boolean enabled, boolean separateThread) {
        delegate = new LoggerThread(name);
        this.enabled = enabled;
        registerReceiver(context, separateThread);
    }

    /**
     * The singleton starts enabled, with no context and so no receiver.
     */
    private Logger(String name) { this(null, name, true, false); }

    // public methods
    public static Logger getInstance() {
        // The holder class is initialised on first call, giving one instance without explicit
        // locking.
        return Holder.INSTANCE;
    }

    /**
     * These static helpers ignore any other Logger instance and always write through the
     * singleton.
     */
    public static void verbose(String t, Object m)                 { getInstance().log(Level.VERBOSE, t, m, null); }

    public static void debug(String t, Object m)                   { getInstance().log(Level.DEBUG, t, m, null); }

    public static void error2(String t, Object m, Throwable error) { getInstance().log(Level.ERROR, t, m, error); }

    public static void verbose(String t, String s, Object... a)    { getInstance().log(Level.VERBOSE, t, s, a); }

    public static void warn(String t, Object m)                    { getInstance().log(Level.WARN, t, m, null); }

    public static void debug2(String t, String s, Object... a)     { getInstance().log(Level.DEBUG, t, s, a); }

    public static void error(String t, Object m)                   { getInstance().log(Level.ERROR, t, m, null); }

    public static void warn(String t, String s, Object... a)       { getInstance().log(Level.WARN, t, s, a); }

    public static void error(String t, String s, Object... a)      { getInstance().log(Level.ERROR, t, s, a); }

    /**
     * Quitting the thread also closes its sinks; for the singleton, disabling with a context
     * broadcasts false to followers if it was enabled.
     */
    public void release(Context context) {
        delegate.quitSafely();
        setEnabled2(false, context);
        registerReceiver(context, false);
    }

    public void registerReceiver(Context context, boolean enable) {
        if (context != null && this != getInstance()) {
            if (enable) {
                IntentFilter filter = new IntentFilter(ACTION_ENABLED);
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            } else {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            }
        }
    }

    public void log(Level level, String tag, Object message, Throwable error) {
        if (enabled) delegate.log(level, tag, message, error);
    }

    public void log(Level level, String tag, String format, Object... args) {
        // Formatting happens only when enabled, and Locale.US keeps numbers the same on every
        // device locale.
        if (enabled) delegate.log(level, tag, String.format(Locale.US, format, args), null);
    }

    public void error(String tag, Object message, Throwable error) {
        log(Level.ERROR, tag, message, error);
    }

    public void debug(String tag, String format, Object... args) {
        log(Level.DEBUG, tag, format, args);
    }

    /**
     * Broadcasts only for the singleton, with a context, when the value really changes: true
     * followed by setEnabled2(false, ctx) sends isEnabled=false.
     */
    public void setEnabled2(boolean enabled, Context context) {
        boolean changed = this.enabled;
        this.enabled = enabled;

        if (context != null && enabled != changed && this == getInstance()) {
            Intent intent = new Intent(ACTION_ENABLED);
            intent.putExtra("isEnabled", enabled);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * A size limit of zero or less, or a null rotation, means no rotation at all.
     */
    public void enableFileOutput(boolean includeLogCat, File path, long fileSizeLimit, FileSink.Rotation rotation) {

        // Any sink already attached, logcat included, makes this call do nothing.
        if (delegate.getSinkCount() != 0) return;

        boolean isFile = path != null;

        if (isFile) {
            FileSink sink = new FileSink(path, true);
            if (fileSizeLimit <= 0 || rotation == null) {
                fileSizeLimit = -1;
                rotation = FileSink.Rotation.NONE;
            }
            sink.setRotation(fileSizeLimit, rotation);
            delegate.addSink(sink);
        }
        if (includeLogCat) {
            LogcatSink sink = new LogcatSink();
            delegate.addSink(sink);
            // Written directly to logcat, bypassing the logger thread and the enabled flag, so the
            // file path is always reported.
            if (isFile) {
                String message = String.format(Locale.US, "Log file=\"%s\"", path.getPath());
                sink.write(System.currentTimeMillis(), Process.myTid(), Level.VERBOSE, TAG, message, null);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    private static class Holder {
        private static final Logger INSTANCE = new Logger("mainLogger");
    }
    /**
     * Marker: sinks implementing it are written on the caller's thread inside dispatch instead of
     * being posted.
     */
    interface SynchronousSink {}
}
