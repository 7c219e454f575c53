// A small replacement of the outside logging library: prints each line to standard error.
package com.zendesk.logger;

public final class Logger {

    private Logger() {
    }

    public static void d(String tag, String format, Object... args) {
        print("D", tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        print("W", tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        print("E", tag, format, args);
    }

    private static void print(String level, String tag, String format, Object... args) {
        System.err.println(level + "/" + tag + ": " + String.format(format, args));
    }
}
