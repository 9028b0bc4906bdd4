/*
 * Reacts to JPush notification broadcasts. On arrival it replaces any current sound with a new
 * player for the notify sound. On open it brings StartActivity forward from the receiver's
 * context.
 */
package com.velvefen.customer.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.velvefen.customer.R;
import com.velvefen.customer.activities.StartActivity;

import cn.jpush.android.api.JPushInterface;

public class MyReceiver extends BroadcastReceiver {

    /**
     * Static so that code outside the receiver, such as the main screen's touch handling, can
     * reach the player.
     */
    public static MediaPlayer mediaPlayer;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            // 收到推送：播放提示音，触摸页面时停止
            if (mediaPlayer != null) {
                // Releases the old player so that back-to-back pushes don't leave several playing.
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(context, R.raw.notify);
            // MediaPlayer.create returns null when the sound can't be prepared.
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent it = new Intent(context, StartActivity.class);
            // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TOP
            // finishes anything above an existing StartActivity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(it);
        }
    }
}
