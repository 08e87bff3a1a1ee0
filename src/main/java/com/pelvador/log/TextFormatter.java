/*
 * Formats an entry as "MM/dd/yy HH:mm:ss.SSS [L] tag(thread):message", and for example INFO, tag
 * "Net", thread 12 and message "up" gives "... [I] Net(12):up". One buffer is reused and cleared
 * on each call.
 */
package com.pelvador.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Encoder for default text log
 */

public class TextFormatter implements Logger.LogFormatter {

    private SimpleDateFormat dateFormat;
    private StringBuffer buffer = new StringBuffer(256);

    @Override
    public String format(long timestamp, int thread, Logger.Level level, String tag, Object message, Throwable error) {
        StringBuffer sb = buffer;
        sb.setLength(0);

        // A zero timestamp means now.
        if (timestamp == 0) timestamp = System.currentTimeMillis();

        TimeZone tz = TimeZone.getDefault();
        // SimpleDateFormat keeps the zone it was built with, so it is rebuilt when the default
        // zone's raw offset changes.
        if (dateFormat == null || dateFormat.getTimeZone().getRawOffset() != tz.getRawOffset()) {
            dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS ", Locale.getDefault());
        }
        sb.append(dateFormat.format(new Date(timestamp)));

        if (level != null) {
            sb.append('[');
            sb.append(level.getLabel());
            sb.append("] ");
        }

        if (tag != null) sb.append(tag);
        sb.append('(');
        sb.append(thread);
        sb.append("):");

        if (message != null) sb.append(message);

        // Errors add "|error|", a newline and the full stack trace.
        if (error != null) {
            sb.append('|').append(error);
            sb.append('|').append('\n');
            sb.append(Log.getStackTraceString(error));
        }

        return sb.toString();
    }
}
