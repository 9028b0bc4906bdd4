/*
 * Stores itself in a static field so helpers such as PrefsUtils and AppUtils can reach a context,
 * then initialises LitePal. It copies the saved phone number and topics into static fields and
 * starts X5 set-up. On Android O and later it also registers the notification channel that
 * Notifiservice builds on.
 */
package com.velvefen.customer.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.tencent.smtt.sdk.QbSdk;
import com.velvefen.customer.R;
import com.velvefen.customer.utils.PrefsUtils;

import org.litepal.LitePal;

public class MyApplication extends Application {

    public static final String CHANNEL_ID = "notice";

    /**
     * Null until onCreate runs.
     */
    private static MyApplication instance;

    /**
     * Percentage written by BatteryReceiver.
     */
    public static int phoneBattery;
    public static String userTel;
    public static String topics;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come before the PrefsUtils reads below, which look up preferences through
        // getInstance.
        instance = this;
        LitePal.initialize(this);
        userTel = PrefsUtils.getString("userTel");
        topics = PrefsUtils.getString("topics");
        // 初始化X5内核
        QbSdk.initX5Environment(this, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }
}
