/*
 * Static helpers that report the current date and time, device identity and model, the OEM flag
 * and the app version, in the shapes LogEvent's fields take, plus a debug logging wrapper. The
 * ones that need a context reach it through MyApplication.getInstance. They therefore work only
 * after the application has been created.
 */
package com.velvefen.customer.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into "null" rather than failing.
        Log.d(tag, String.valueOf(msg));
    }

    public static String getDate() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    public static String getTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(MyApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPhoneVersion() {
        return Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    public static String getAppFlag() {
        return MyApplication.getInstance().getString(R.string.oem);
    }

    public static String getAppInfo() {
        MyApplication app = MyApplication.getInstance();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            // For example, versionName 1.2 with versionCode 12 gives "1.2(12)".
            return info.versionName + "(" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package can't be found.
            return "";
        }
    }
}
