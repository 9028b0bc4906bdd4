/*
 * Stand-in for the JPush client and its push service (a server that is not rebuilt here).
 * It keeps the tags it was given in its own SharedPreferences; no push ever arrives through it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {

    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /**
     * Stores only the debug flag; real JPush also starts its push service.
     */
    public static void init(Context context) {
        prefs(context).edit().putBoolean("debug", debugMode).apply();
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).putInt("sequence", sequence).apply();
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove("tags").putInt("sequence", sequence).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }
}
