// Replacement written for this project: the vendor VPN SDK's logger, which no registry serves.
package com.garsadex.bugreport.logger;

public final class Log {

    private Log() {
    }

    public static void info(String tag, String format, Object... args) {
        android.util.Log.i(tag, String.format(format, args));
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
