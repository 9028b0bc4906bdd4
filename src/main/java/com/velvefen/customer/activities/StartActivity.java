/*
 * Launch screen that shows a saved ad image for a stored number of seconds. It goes straight on
 * when the intent carries ismainreset, no ad image URL is saved or the ad file is missing. Every
 * path ends in openMain, which starts the X5 or plain main screen with the ad link and link type
 * and then finishes this one.
 */
package com.velvefen.customer.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tencent.smtt.sdk.QbSdk;
import com.velvefen.customer.R;
import com.velvefen.customer.utils.PrefsUtils;

import java.io.File;

public class StartActivity extends AppCompatActivity {

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File adImage = new File(getFilesDir(), "ad.jpg");
        if (!getIntent().getBooleanExtra("ismainreset", false)
                && !TextUtils.isEmpty(PrefsUtils.getString("adImgUrl")) && adImage.exists()) {
            // 显示广告，点击打开广告链接
            setContentView(R.layout.activity_start);
            ImageView adView = findViewById(R.id.iv_ad);
            adView.setImageBitmap(BitmapFactory.decodeFile(adImage.getPath()));
            adView.setOnClickListener(v -> openMain(PrefsUtils.getString("adUrl"), PrefsUtils.getInt("adUrlType")));
            // adTime is read as seconds, so 3 gives 3000 ms; an unset value reads 0 and the timer
            // fires on the next loop turn. The timeout passes an empty link, so only a tap
            // forwards the ad.
            handler.postDelayed(() -> openMain("", 0), PrefsUtils.getInt("adTime") * 1000L);
        } else {
            openMain("", 0);
        }
    }

    private void openMain(String adUrl, int adUrlType) {
        // Stops a second opening once the tap or the timer has already finished this screen.
        if (isFinishing()) return;
        // Cancels the pending timeout so that a tap does not start the main screen twice.
        handler.removeCallbacksAndMessages(null);
        // When the X5 core can't load, the plain WebView screen is used.
        Intent intent = new Intent(this, QbSdk.canLoadX5(this) ? MainX5Activity.class : MainNoX5Activity.class);
        intent.putExtra("adUrl", adUrl);
        intent.putExtra("adUrlType", adUrlType);
        startActivity(intent);
        finish();
    }
}
