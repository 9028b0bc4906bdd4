/*
 * Stand-in for okhttputils' request chain get().url(u).build().execute(callback):
 * hands the request on to okhttp3 and answers the callback on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static final OkHttpClient client = new OkHttpClient();

    private String url;

    public static OkHttpUtils get() {
        return new OkHttpUtils();
    }

    public OkHttpUtils url(String url) {
        this.url = url;
        return this;
    }

    public OkHttpUtils build() {
        return this;
    }

    public void execute(FileCallBack callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException e) {
            // A null or unparseable URL is reported through onError here, while okhttputils throws
            // when such a request is built.
            main.post(() -> callback.onError(null, e, 0));
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(call, e, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    File file = callback.saveFile(response);
                    main.post(() -> callback.onResponse(file, 0));
                } catch (IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                } finally {
                    response.close();
                }
            }
        });
    }
}
