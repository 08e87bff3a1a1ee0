/*
 * Writes entries to Android logcat using the level's priority directly; OFF (0) is skipped.
 */
package com.pelvador.log;

import android.util.Log;

class LogcatSink implements Logger.LogSink {
    @Override
    public void write(long timestamp, int thread, Logger.Level level, String tag, Object message, Throwable error) {
        int priority = level.priority;

        if (priority > 0) {
            String msg = message.toString();
            if (error != null) {
                // ERROR and ASSERT hand the throwable to Log.e, while lower levels get its stack
                // trace appended.
                switch (priority) {
                    case Log.ERROR:
                    case Log.ASSERT:
                        Log.e(tag, msg, error);
                        return;
                    default:
                        msg += "\n" + Log.getStackTraceString(error);
                }
            }
            Log.println(priority, tag, msg);
        }
    }

    @Override
    public void close() {

    }
}
