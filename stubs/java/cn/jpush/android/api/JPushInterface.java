package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the JPush SDK's JPushInterface: the SDK is not served by any registry here, so this
 * holds only the members the app calls. There is no push service, so a page resume is only
 * written to the log.
 */
public class JPushInterface {

    /** Key under which a push intent carries the message's extras, a JSON string. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /**
     * Action of the broadcast the push service sends to the app (with the app's package as its
     * category) when the user opens a notification; it carries the push's extras.
     */
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private static final String TAG = "JPushInterface";

    private JPushInterface() {
    }

    /**
     * Reports that a page was resumed, for the push statistics.
     *
     * @param context the resumed page
     */
    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getName());
    }
}
