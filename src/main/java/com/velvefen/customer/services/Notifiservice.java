/*
 * Foreground service that keeps an ongoing notification, plus a shared builder for the app's
 * notifications on MyApplication's channel.
 */
package com.velvefen.customer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.velvefen.customer.R;
import com.velvefen.customer.app.MyApplication;

// 前台服务：常驻通知保持应用存活，及时接收新订单
public class Notifiservice extends Service {

    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command; the fixed id means repeat calls update one notification
        // rather than adding more.
        startForeground(NOTIFICATION_ID, notification(this, R.string.service_running).setOngoing(true).build());
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    // 本应用的通知：标题为应用名，内容为 textId
    public static NotificationCompat.Builder notification(Context context, int textId) {
        // On Android O and later the notification only shows if MyApplication has created this
        // channel.
        return new NotificationCompat.Builder(context, MyApplication.CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(textId));
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns null.
        return null;
    }
}
