/*
 * Formats printf-style messages and sends them to the plug-in's Eclipse log at a chosen Status
 * severity. When the plug-in is not running or has no log, the message goes to standard error
 * instead. The four public helpers differ only in the severity they pass. A separate
 * java.util.logging logger is also handed out, created lazily.
 */
package com.brarovia.tad.tools.qml.profiler.ui.internal;

import java.util.logging.Logger;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;

public class Log {
    private static Logger logger = null;

    /**
     * Creates the logger on the first call and returns that same instance on every later call.
     */
    static public Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(Log.class.getName());
        }
        return logger;
    }

    private static void logToStderr(final int severity, final String message) {
        System.err.format("severity %d: %s%n", severity, message);
    }

    private static void log(final int severity, final String format, final Object... args) {
        // Formatting happens before any routing, so a format/argument mismatch throws here
        // whichever destination would have been used.
        final String message = String.format(format, args);
        // getDefault is null before the plug-in's start has run and after its stop, so messages
        // logged in those windows appear only on stderr.
        if (ProfilerUIPlugin.getDefault() == null) {
            Log.logToStderr(severity, message);
        } else {
            final ILog log = ProfilerUIPlugin.getDefault().getLog();
            if (log == null) {
                Log.logToStderr(severity, message);
            } else {
                // The Status carries the plug-in id, so the entry is filed under this bundle in
                // the workbench log.
                log.log(new Status(severity, ProfilerUIPlugin.ID_PLUGIN, message));
            }
        }
    }

    public static void error(final String format, final Object... args) {
        log(Status.ERROR, format, args);
    }

    public static void info(final String format, final Object... args) {
        log(Status.INFO, format, args);
    }

    public static void ok(final String format, final Object... args) {
        log(Status.OK, format, args);
    }

    public static void warning(final String format, final Object... args) {
        log(Status.WARNING, format, args);
    }

}
