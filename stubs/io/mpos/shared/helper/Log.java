// Stand-in for the payment SDK's Log: writes to standard error.
package io.mpos.shared.helper;

public final class Log {
    private Log() {
    }

    /** Trace level. */
    public static void t(String tag, String message) {
        System.err.println("T/" + tag + ": " + message);
    }

    public static void w(String tag, String message) {
        w(tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        System.err.println("W/" + tag + ": " + message + (throwable != null ? " " + throwable : ""));
    }

    public static void e(String tag, String message) {
        e(tag, message, null);
    }

    public static void e(String tag, String message, Throwable throwable) {
        System.err.println("E/" + tag + ": " + message + (throwable != null ? " " + throwable : ""));
    }
}
