/*
 * Static access to the private "config" preferences file. Missing strings read as "" and missing
 * ints as 0, so callers test for empty rather than null. Writes use apply, which returns before
 * the data reaches disk.
 */
package com.velvefen.customer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velvefen.customer.app.MyApplication;

public class PrefsUtils {

    private static SharedPreferences prefs() {
        // Looked up on every call through MyApplication's instance, which must already exist.
        return MyApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs().getString(key, "");
    }

    public static int getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    // 取消订阅：忘记保存的主题和手机号
    public static void clearTopics() {
        // Only the stored copies are removed; MyApplication's static userTel and topics keep their
        // values.
        prefs().edit().remove("topics").remove("userTel").apply();
    }
}
