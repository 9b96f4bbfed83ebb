/*
 * Appends formatted log lines to a file under the app's files directory and packages the logs as
 * gzip files on request. Writes and gzips run in synchronized methods of this instance, so moving
 * the file aside, appending and archiving never interleave. write moves the current file to the
 * previous name once it passes the size limit, then appends one timestamped line with any stack
 * trace. getLogFile and getDetailedLogFile gzip one or both files into fixed names in the same
 * directory, and getGzipFile returns those files by name.
 */
package com.calravik.retail.android.internal.data;

import android.content.Context;
import android.util.Log;

import com.calravik.retail.android.internal.core.LogSink;
import com.calravik.retail.android.internal.util.Option;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * The SDK's log lines in the app's files: the current file moves aside once it passes the size
 * limit. "Send log" shares them gzipped: the log is the current file, the detailed log adds the
 * one moved aside.
 */
public final class LogFileStore implements LogSink {
    /**
     * 256 KiB, checked before each append, so the current file can pass the limit by one line and
     * its stack trace before it is moved aside.
     */
    private static final long MAX_BYTES = 256 * 1024;
    private static final String CURRENT = "plot.log", PREVIOUS = "plot.log.1";

    private final File dir;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public LogFileStore(Context context) {
        this.dir = new File(context.getFilesDir(), "plot-log");
    }

    @Override
    public void logDebug(String label, String message, Option<Throwable> throwable) {
        write("D", label, message, throwable);
    }

    @Override
    public void logWarning(String label, String message, Option<Throwable> throwable) {
        write("W", label, message, throwable);
    }

    @Override
    public void logError(String label, String message, Option<Throwable> throwable) {
        write("E", label, message, throwable);
    }

    private synchronized void write(String level, String label, String message, Option<Throwable> throwable) {
        // Failures go to the console only: logging through Logger here would come back to this sink.
        try {
            // Runs on every write, so a deleted directory is made again; when the directory
            // already exists, mkdirs just returns false.
            dir.mkdirs();
            final File current = new File(dir, CURRENT);
            // length() is 0 for a missing file, so the first write never moves anything aside.
            if (current.length() > MAX_BYTES) {
                final File previous = new File(dir, PREVIOUS);
                // At most one moved-aside file is kept: the older one is deleted before the
                // rename, and its lines are lost.
                previous.delete();
                current.renameTo(previous);
            }
            // After the timestamp a line reads like "E/DeviceState: Callback failed: ...", with
            // any stack trace appended below.
            String line = format.format(new Date()) + " " + level + "/" + label + ": " + message + "\n";
            if (throwable.isPresent()) {
                line += Log.getStackTraceString(throwable.get());
            }
            // Opened in append mode so earlier lines stay, and closed after each line so no stream
            // stays open between writes.
            try (OutputStream out = new FileOutputStream(current, true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            Log.w("PLOT", "Failed to write log file", e);
        }
    }

    /** The current log gzipped, or null when nothing was logged. */
    public File getLogFile() {
        return gzip("debug.log.gz", CURRENT);
    }

    /** The current and the previous log gzipped, or null when nothing was logged. */
    public File getDetailedLogFile() {
        // PREVIOUS comes first, so the combined archive reads in time order.
        return gzip("detailed.log.gz", PREVIOUS, CURRENT);
    }

    /** One of the gzip files made here, by name; null for any other name. */
    public File getGzipFile(String name) {
        final File file = new File(dir, name);
        // The parent check rejects names that resolve outside dir: "../x.gz" or "a/b.gz" has a
        // different parent and returns null. Only existing files are returned.
        return name.endsWith(".gz") && dir.equals(file.getParentFile()) && file.isFile() ? file : null;
    }

    /**
     * Concatenates the existing sources into one gzip stream at target, skipping any that are
     * missing; target is overwritten on every call.
     */
    private synchronized File gzip(String name, String... sources) {
        final File target = new File(dir, name);
        boolean any = false;
        // try-with-resources closes the gzip stream, which writes its trailer, before target is
        // returned.
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(target))) {
            final byte[] buffer = new byte[8192];
            for (String source : sources) {
                final File file = new File(dir, source);
                if (!file.isFile()) {
                    continue;
                }
                any = true;
                try (InputStream in = new FileInputStream(file)) {
                    // Copies in 8 KiB chunks until read returns -1 at the end of the file.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Log.w("PLOT", "Failed to gzip log file", e);
            // A failed write can leave a partial archive, so it is treated as empty and deleted
            // below.
            any = false;
        }
        if (!any) {
            // With no sources the archive holds only a gzip header and trailer; deleting it keeps
            // getGzipFile from returning such a file.
            target.delete();
        }
        return any ? target : null;
    }
}
