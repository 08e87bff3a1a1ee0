/*
 * Background HandlerThread that fans each log entry out to its sinks. It starts on the first
 * loggable dispatch, and callers wait until onLooperPrepared has created the Handler. The logcat
 * sink is written synchronously on the caller's thread, while other sinks are posted to the looper
 * unless they are SynchronousSink. quitSafely stops the looper, joins it and then closes and
 * clears every sink, after which further entries are dropped.
 */
package com.pelvador.log;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.pelvador.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread to handle async log output independent
 * from main or other threads where log was initiated
 */
class LoggerThread extends HandlerThread {
    private final static String TAG = "d";

    private Handler handler;
    private boolean ready;
    /**
     * Entries below this level are dropped; a DEBUG entry (3) passes a VERBOSE minimum (2), and
     * OFF drops everything.
     */
    private Logger.Level minLevel = Logger.Level.VERBOSE;
    /**
     * Kept apart from the list so it is written synchronously and can be skipped per call by
     * includeLogcat.
     */
    private LogcatSink logcatSink;
    private final List<Logger.LogSink> sinks = new ArrayList<>();

    LoggerThread(String name) {
        super((name == null || name.length() == 0) ? "Logger" : name);
    }

    private boolean isLoggable(Logger.Level level) {
        return minLevel != Logger.Level.OFF && level.priority >= minLevel.priority;
    }

    /**
     * Returns null if the thread was never started or has died. The caller holds the monitor, and
     * wait() releases it so onLooperPrepared can enter; interrupts are swallowed and waiting
     * continues.
     */
    private Handler awaitHandler() {
        if (!isAlive()) return null;
        synchronized (this) {
            while (isAlive() && handler == null) {
                try {
                    wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
        return handler;
    }

    /**
     * The logcat sink counts as one.
     */
    synchronized int getSinkCount() {
        int count = sinks.size();
        if (logcatSink != null) count++;
        return count;
    }

    synchronized void dispatch(final long timestamp, final int thread, final Logger.Level level, final String tag, final Object msg, final Throwable error, boolean includeLogcat) {
        if (!isLoggable(level)) return;

        // A thread that is already starting falls through to awaitHandler; a terminated one drops
        // the entry.
        if (!ready) {
            // The thread is started lazily on the first message
            State state = getState();
            if (state == State.NEW) {
                try {
                    start();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to start logger thread!", e);
                    return; // Just don't log it
                }
            } else if (state == State.TERMINATED) {
                return;
            }
        }

        Handler handler = awaitHandler();

        if (handler == null) return;

        if (logcatSink != null && includeLogcat)
            logcatSink.write(timestamp, thread, level, tag, msg, error);

        if (sinks.size() > 0) {
            synchronized (sinks) {
                for (final Logger.LogSink sink : sinks) {
                    if (sink instanceof Logger.SynchronousSink) {
                        sink.write(timestamp, thread, level, tag, msg, error);
                    }
                    else {
                        // Posted writes run later on the logger thread, in posting order, with the
                        // captured arguments.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                sink.write(timestamp, thread, level, tag, msg, error);
                            }
                        });
                    }
                }
            }
        }
    }

    void log(Logger.Level level, String tag, Object message, Throwable error) {
        long acquired = System.currentTimeMillis();
        dispatch(acquired, Process.myTid(), level, tag, message, error, true);
    }

    /**
     * A LogcatSink replaces any previous one; other sinks are deduplicated by equals, so a
     * duplicate or null returns false.
     */
    synchronized boolean addSink(Logger.LogSink sink) {
        if (sink != null) {

            if (sink instanceof LogcatSink) {
                logcatSink = (LogcatSink) sink;
                return true;
            }

            synchronized (sinks) {
                if (!sinks.contains(sink)) {
                    return sinks.add(sink);
                }
            }
        }
        return false;
    }

    synchronized void removeSinks() {
        logcatSink = null;

        synchronized (sinks) {
            for (Logger.LogSink sink : sinks) {
                AppUtils.closeQuietly(sink);
            }
            sinks.clear();
        }
    }

    @Override
    protected void onLooperPrepared() {
        // notifyAll wakes callers blocked in awaitHandler.
        synchronized (this) {
            ready = true;
            handler = new Handler();
            notifyAll();
        }
    }

    @Override
    public boolean quit() {
        // Routed to the safe variant so writes already posted still run.
        return quitSafely();
    }

    @Override
    public boolean quitSafely() {
        synchronized (this) {
            boolean success = super.quitSafely();
            if (success) {
                try {
                    // Joining first lets posted writes finish before the sinks are closed.
                    join();
                    removeSinks();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The thread is now terminated, so later dispatches return early.
                ready = false;
            }
            return success;
        }
    }
}
