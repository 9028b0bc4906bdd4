/*
 * Downloads one URL with OkHttpUtils into the public Pictures directory under a time-based name.
 * It then broadcasts a media-scan request for the file so gallery apps list it. The callbacks
 * toast success or failure.
 */
package com.velvefen.customer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

public class ImageDownloader {

    private final Context context;
    private final String url;

    public ImageDownloader(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public void download() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The current millisecond count keeps repeated downloads from overwriting each other.
        String name = "IMG_" + System.currentTimeMillis() + ".jpg";
        OkHttpUtils.get().url(url).build().execute(new FileCallBack(dir.getPath(), name) {
            @Override
            public void onResponse(File response, int id) {
                // Without the scan the file would exist but would not appear in gallery apps until
                // a later scan.
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(response)));
                Toast.makeText(context, "图片已保存到相册", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Failures, such as a 404 response, are logged and reported only by toast.
                AppUtils.log("ImageDownloader", e.toString());
                Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
