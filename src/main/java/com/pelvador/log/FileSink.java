package com.pelvador.log;

import android.os.Environment;
import android.util.Log;

import com.pelvador.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * LogSink implementation writing formatted messages to the file.
 *
 * Based on PrintWriter for convenience and simplicity
 */

public class FileSink implements Logger.LogSink {
    /**
     * Represents possible actions of the log rotation
     */
    public enum Rotation {
        /**
         * No action, next writes to the same file anyway
         */
        NONE,
        /**
         * Log is reset to zero position, all present data are lost
         */
        REWIND,
        /**
         * Create a new file with name corresponding to the
         * original name if possible.
         */
        NEW_FILE
    }

    private static final String TAG = "c";
    private PrintWriter writer;
    private Logger.LogFormatter formatter;
    private File file;
    private String fileName;
    private boolean append;

    private Rotation rotation = Rotation.NONE;
    private long rotationSize = -1;

    /**
     * A bare file name is placed in external storage; the rotation state starts off.
     */
    public FileSink(File path, boolean append) {
        file = path;
        fileName = file.getName();
        if (file.getParent() == null) {
            file = new File(Environment.getExternalStorageDirectory(), fileName);
        }
        this.append = append;
    }

    private boolean prepareWriter() {

        // A log that grew to the limit is closed and then either deleted (REWIND) or replaced by a
        // new unique file (NEW_FILE).
        if (file.exists()) {
            // Check rotation
            if (rotationSize > 0 && rotation != Rotation.NONE) {
                if (file.length() >= rotationSize) {

                    AppUtils.closeQuietly(this);

                    if (rotation == Rotation.REWIND)
                        file.delete();
                    else
                        file = AppUtils.createUniqueFile(file.getParent(), fileName);
                }
            }
        }
        else // Also close writer in the case the log has been moved/deleted
            AppUtils.closeQuietly(this);

        // PrintWriter hides I/O errors, so a writer in error is closed and reopened on this write.
        if (writer != null && writer.checkError()) {
            AppUtils.closeQuietly(this);
        }
        if (writer == null) {
            try {
                open();
            }
            catch (Exception e) {
                // Failure drops only this message; the next write tries to open again.
                return false;
            }
        }
        return true;
    }

    public void open() throws IOException {

        if (writer != null) return;

        if (formatter == null) formatter = new TextFormatter();

        if (!file.exists()) {
            File path = file.getParentFile();
            if (path != null) path.mkdirs();
            if (!file.createNewFile()) {
                Log.e(TAG, "Unable to create the logfile!");
                throw new IOException("Unable to create the logfile");
            }
        }
        if (!file.canWrite()) {
            Log.e(TAG, "The logfile can not be write!");
            throw new IOException("The logfile can not be write!");
        }
        // Autoflush pushes every println to the file.
        writer = new PrintWriter(new FileOutputStream(file, append), true);
    }

    @Override
    public void write(long timestamp, int thread, Logger.Level level, String tag, Object message, Throwable error) {
        if (prepareWriter()) {
            String formattedText = formatter.format(timestamp, thread, level, tag, message, error);
            writer.println(formattedText);
        }
    }

    public void setRotation(long limit, Rotation rotation) {
        if (limit <= 0 || rotation == null)
            rotation = Rotation.NONE;
        this.rotationSize = limit;
        this.rotation = rotation;
    }

    @Override
    public void close() {
        if (writer != null) {
            writer.close();
            writer = null;
        }
    }
}
