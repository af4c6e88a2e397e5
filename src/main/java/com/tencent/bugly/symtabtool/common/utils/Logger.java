/*
 * Process-wide static state: one printer and one debug switch shared by every caller, so
 * setPrinter and setDebugMode affect all later log calls from any class.
 */
package com.tencent.bugly.symtabtool.common.utils;

/**
 * The tool's log. Nothing is printed until a printer is set, so callers of the jar's public
 * methods stay quiet; debug lines are printed only in debug mode.
 */
public final class Logger {
    private static LogPrinter printer = null;
    private static boolean debugMode = false;

    public static void setPrinter(LogPrinter logPrinter) {
        printer = logPrinter;
    }

    public static void setDebugMode(boolean isDebug) {
        debugMode = isDebug;
    }

    private static void log(String level, String format, Object... args) {
        if (printer != null) {
            // Without arguments the format text is printed as it is, so a literal % is harmless;
            // with arguments String.format applies. For example, error("No SO in %s", "libs")
            // prints "[Error] No SO in libs".
            printer.print("[" + level + "] " + (args.length == 0 ? format : String.format(format, args)));
        }
    }

    public static void info(String format, Object... args) {
        log("Info", format, args);
    }

    public static void warn(String format, Object... args) {
        log("Warning", format, args);
    }

    public static void error(String format, Object... args) {
        log("Error", format, args);
    }

    public static void error(Throwable ex) {
        // Prints the throwable's toString, its class and message, not its stack trace.
        log("Error", "%s", ex);
    }

    public static void debug(String format, Object... args) {
        // Debug lines need both debug mode and a printer.
        if (debugMode) {
            log("Debug", format, args);
        }
    }
}
