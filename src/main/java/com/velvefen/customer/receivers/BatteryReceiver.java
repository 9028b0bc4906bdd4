/*
 * Keeps MyApplication.phoneBattery as a whole-number percentage taken from battery-changed
 * broadcasts.
 */
package com.velvefen.customer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.velvefen.customer.app.MyApplication;

public class BatteryReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (scale > 0) {
            // Integer maths: level 21 on scale 50 gives 2100 / 50 = 42. A scale of 0 or less
            // leaves the last value in place.
            MyApplication.phoneBattery = level * 100 / scale;
        }
    }
}
