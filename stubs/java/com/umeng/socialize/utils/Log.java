package com.umeng.socialize.utils;

/**
 * Stand-in for the Umeng social SDK's utils.Log: the SDK is not served by any registry here, so this holds only the
 * members the app calls. It writes to the Android log.
 */
public class Log {

    private Log() {
    }

    /**
     * Writes a verbose message; a null message is written as "null".
     */
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }
}
